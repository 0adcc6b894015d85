package com.galvevik.sdk.hardware.reader.ttk;

/**
 * Reader constants shared within this package only, since the class is package-private.
 */
class Consts {
    /**
     * Read as milliseconds, 180000 is 180 seconds, or three minutes.
     */
    public static final long OPERATION_TIMEOUT = 180000L;

    public static class Connection {
        public static final String ADDRESS = "/tmp/ttk";
        public static final int PORT = 62501;
        public static final int TIMEOUT = 15000;
        public static final int BYTE_TIMEOUT = 50;
    }

    public static class Communication {
        public static class Response {
            /**
             * Sits beside Tag.NEXT_STATUS_TIMEOUT, whose own comment gives the unit as seconds.
             */
            public static final int NEXT_STATUS_TIMEOUT = 30;

            /**
             * Headers are hex text. A response header differs from its request header only in the
             * second digit: 96F2 goes out, 97F2 comes back.
             */
            public static class Header {
                public static final String TTK2 = "97F2";
                public static final String TTK3 = "97F3";
            }

            /**
             * Error codes are two-character text compared as strings.
             */
            public static class Error {
                public static final String COMMON = "ER";
                public static final String JOURNAL_SYNCH_REQUIRED = "BB"; //Невозможно выполнить действие. Требуется сверить Журнал Реквизитов
                public static final String FAILED_TO_FIND_TRANSACTION = "NF"; //Не удалось найти транзакцию в журнале реквизитов
                public static final String UPDATE_REQUIRED = "UP"; //Требуется обновить встроенное ПО терминала
                public static final String SETTLEMENT_REQUIRED = "JF"; //Журнал транзакций полон, требуется выполнить сверку итогов
                public static final String INVALID_ERN_NUM = "B4"; // Неверный рег. номер терминала
                public static final String INVALID_MESSAGE = "FE"; // Неверное сообщение
                public static final String UNAVAILABLE = "UN"; // Невозможно выполнить действие. Дождитесь, пока завершится загрузка встроенного программного обеспечения
                /**
                 * Unlike the codes above, this one is hex text: 0x30 is ASCII '0', so "3030" is
                 * the text "00".
                 */
                public static final String NO_ERROR = "3030"; // 00
            }

            public static class Tag {
                /**
                 * Two-byte tags are held as byte arrays; the one-byte tags further down are ints.
                 */
                public static final byte[] RECEIPT_PDS_2 = {(byte) 0x9f, (byte) 0x0e};
                //EMV Application ID 9F.06
                public static final byte[] EMV_APP_ID = {(byte) 0x9f, (byte) 0x06};
                //Транзакционный сертификат (TC – Transaction Certificate). 9F.26
                public static final byte[] TRAN_CERTIFICATE = {(byte) 0x9f, (byte) 0x26};

                //Тайм-аут начала ввода (сек)
                public static final byte[] NEXT_STATUS_TIMEOUT = {(byte) 0x1f, (byte) 0x7c};

                //Номер окна, в котором будет осуществляться ввод данных
                public static final byte[] DLG_INPUT_W_ID = {(byte) 0x1f, (byte) 0x72};

                //Минимальная длина введённой строки
                public static final byte[] DLG_INPUT_MIN_L = {(byte) 0x1f, (byte) 0x73};

                //Максимальная длина введённой строки
                public static final byte[] DLG_INPUT_MAX_L = {(byte) 0x1f, (byte) 0x74};

                //Маска ввода
                public static final byte[] DLG_INPUT_FORMAT = {(byte) 0x1f, (byte) 0x75};

                //Заголовок окна
                public static final byte[] DLG_INPUT_CAPTION = {(byte) 0x1f, (byte) 0x76};

                //Текст сообщения
                public static final byte[] DLG_INPUT_TEXT = {(byte) 0x1f, (byte) 0x77};

                //Значение по умолчанию
                public static final byte[] DLG_INPUT_DEFAULT = {(byte) 0x1f, (byte) 0x78};

                //Символ валюты
                public static final byte[] DLG_INPUT_CURRENCY = {(byte) 0x1f, (byte) 0x79};

                //Количество знаков после запятой при вводе суммы
                public static final byte[] DLG_INPUT_DECIMAL = {(byte) 0x1f, (byte) 0x7a};

                //Строки для показа в качестве списка
                public static final byte[] DLG_INPUT_ITEMS = {(byte) 0x1f, (byte) 0x7b};

                /**
                 * Most response tags are the request tag with the high bit set: MESSAGE_ID 0x01
                 * becomes 0x81, PAN 0x09 becomes 0x89, RRN 0x18 becomes 0x98. CURRENCY (0x1B/0xC1)
                 * and LOCAL_TIME (0x1e/0xce) do not follow this.
                 */
                public static final int MESSAGE_ID = 0x81; // Id сообщения
                public static final int ECR_NUM = 0x82; // ECR Номер (Tr)
                public static final int ERN = 0x83; // ERN Номер ТВ
                public static final int TRAN_AMOUNT = 0x84; // Сумма операции
                public static final int CASHBACK = 0xA2; //Сумма кэшбэка (Tr)
                public static final int CURRENCY = 0xC1; //Код валюты платежа
                public static final int DECIMALS = 0xC2; //Кол-во десятичных знаков суммы платежа
                public static final int RECEIPT_PDS = 0x9E; //Платежные реквизиты на печать (Tr)
                public static final int TERMINAL_ID = 0x9D; //Идентификатор терминала

                // ----- Служебные
                public static final int LOCAL_TIME = 0xce;// локальное время Tr

                // ----- Данные для ответа
                public static final int ERROR_MESSAGE = 0xa0; //Сообщение об ошибке (Tr)
                public static final int APPROVE = 0xA1; // Одобрено (Tr)
                public static final int ERROR_CODE = 0x9B; // Код ошибки транзакции
                /**
                 * A two-byte value held in an int, unlike the one-byte tags around it, so it takes
                 * two bytes when encoded.
                 */
                public static final int ERROR_CODE_EXT = 0x5F5B; // Данные ошибки
                public static final int RRN = 0x98; //	Reference number (Tr)
                public static final int BATCH_NUM = 0x99; // Batch number (Tr)
                public static final int AUTHORIZATION_ID = 0x8C; //Authorization identification response
                public static final int PAN = 0x89; //	Номер ПК (в маскированном виде) (Tr)
                public static final int TIME = 0x8E; //Transaction Time (Tr)
                public static final int DATE = 0x8D; //Transaction Date (Tr)
                public static final int MERCHANT_ID = 0x90; //Merchant Outlet Id (Tr)
                public static final int ISSUER_NAME = 0x8F; //Название банка – эмитента ПК (Tr)
                public static final int INVOICE_NUM = 0x8B; //Invoice number

                public static final int EMV_APP_TITLE = 0x50;

                public static final int CONDITION_CODE = 0x93;
                public static final int VERIFICATION_METHOD = 0x94;//Информация об аутентификации пользователя
                public static final int INPUT_TYPE = 0x92; // Информация о типе считывания карт
                public static final int TVR = 0x95; // Результаты верификации (TVR)
            }
        }

        public static class Request {
            public static class Header {
                public static final String TTK2 = "96F2";
                public static final String TTK3 = "96F3";
            }

            public static class Tag {
                /**
                 * Same 0x1F-prefixed two-byte family as the dialog tags in Response.Tag (0x1F72 to
                 * 0x1F7C).
                 */
                public static final byte[] INPUT_CODE = {(byte) 0x1f, (byte) 0x00};
                public static final byte[] INPUT_DATA = {(byte) 0x1f, (byte) 0x01};

                public static final int MESSAGE_ID = 0x01; // Message Id
                public static final int ECR_NUM = 0x02; // ECR номер (Tr)
                public static final int ERN = 0x03; // ERN номер ТВ
                public static final int TRAN_AMOUNT = 0x04; // Amount
                public static final int PAN = 0x09; // Номер ПК (Tr)
                public static final int TRAN_MODE = 0x08;
                public static final int INVOICE_NUM = 0x0b;
                public static final int AUTHORIZATION_ID = 0x0c; // Authorization identification response
                public static final int LANG = 0x1c; // Язык
                public static final int COMMODITY_CODE = 0x0e; // Commodity code
                public static final int ORDER_DETAILS = 0x0d; // Описание
                public static final int RRN = 0x18;

                public static final int SRV_SUBFUNC = 0x1a;
                /**
                 * Two-byte tags held as ints, like EXT_ID and EXT_TRAN_DATA below.
                 */
                public static final int AUTHORISATION = 0x5f00;
                public static final int CURRENCY = 0x1B;

                public static final int EXT_ID = 0x5f01;
                public static final int EXT_TRAN_DATA = 0x5f02;
                public static final int LOCAL_TIME = 0x1e;

                public static final int READER_CMD = 0x1d;

            }
        }
    }
}

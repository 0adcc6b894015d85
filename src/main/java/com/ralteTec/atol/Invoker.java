/*
 * Routes a method name to the call of the same name on an IFptr driver object and returns the
 * outcome as a Cordova OK result. Arguments are read from data beginning at index start, and each
 * is a tagged object decoded by InvokeArg. The driver's return value goes back through a Success
 * overload, which re-encodes it in the same {"type","value"} form. Bad arguments, wrong type tags
 * and unknown names surface as exceptions thrown to the caller, since no result with an error
 * status is built here. The echo case never calls the driver.
 */
package com.ralteTec.atol;

import java.util.Date;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Holds no state and every method is static, so concurrent calls share nothing here except
 * InvokeArg's date formatter, which is locked on each use.
 */
public class Invoker {

    /**
     * Each Success overload tags its value through the matching InvokeArg constructor and returns
     * that JSON as an OK result; this no-argument form yields {"type":"VOID"}. The overload is
     * chosen by the static type of the driver's return value.
     */
    private static PluginResult Success() throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg().Json());
    }

    private static PluginResult Success(boolean value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    /**
     * The int goes through InvokeArg(int), so it is widened and reported under the same INT tag as
     * a long.
     */
    private static PluginResult Success(int value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    /**
     * Long results keep all 64 bits, unlike values that pass through InvokeArg.Int().
     */
    private static PluginResult Success(long value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    private static PluginResult Success(double value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    private static PluginResult Success(String value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    /**
     * Dates are formatted with InvokeArg's shared pattern, in the JVM default zone, to the
     * millisecond.
     */
    private static PluginResult Success(Date value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    private static PluginResult Success(byte[] value) throws Exception {
        return new PluginResult(PluginResult.Status.OK, new InvokeArg(value).Json());
    }

    /**
     * start is the index in data of this method's first argument, so entries before it are
     * ignored, and a missing argument makes getJSONObject throw. The switch on a String calls
     * methods on methodName, so a null name throws NullPointerException. Names are matched
     * exactly, including case.
     */
    public static PluginResult invoke(IFptr obj, String methodName, int start, JSONArray data) throws Exception {
        switch (methodName) {
            // Cases like this one take no arguments and ignore data. They return whatever the
            // driver call returns, wrapped by the Success overload that fits its type.
            case "open":
                return Success(obj.open());
            case "close":
                return Success(obj.close());
            case "cut":
                return Success(obj.cut());
            case "lineFeed":
                return Success(obj.lineFeed());
            case "resetError":
                // No value from this call is passed back; the caller receives a VOID result.
                obj.resetError();
                return Success();
            case "resetSettings":
                return Success(obj.resetSettings());
            case "commitSettings":
                return Success(obj.commitSettings());
            case "openDrawer":
                return Success(obj.openDrawer());
            case "setSettings":
                // Unlike the other argument readers, this one takes the value key of the object at
                // start as a plain string and never checks its type tag. So
                // {"type":"STRING","value":"..."} works, and so does any object with a string
                // value.
                return Success(obj.setSettings(data.getJSONObject(start).getString("value")));
            case "beep":
                return Success(obj.beep());
            case "getSettings":
                return Success(obj.getSettings());
            case "queryData":
                return Success(obj.queryData());
            case "applySingleSettings":
                return Success(obj.applySingleSettings());
            case "endNonfiscalDocument":
                return Success(obj.endNonfiscalDocument());
            case "destroy":
                // As with resetError, only a VOID result goes back.
                obj.destroy();
                return Success();
            case "errorDescription":
                return Success(obj.errorDescription());
            case "endReadRecords":
                return Success(obj.endReadRecords());
            case "isDriverLocked":
                return Success(obj.isDriverLocked());
            case "deviceReboot":
                return Success(obj.deviceReboot());
            case "readNextRecord":
                return Success(obj.readNextRecord());
            case "printCliche":
                return Success(obj.printCliche());
            case "printText":
                return Success(obj.printText());
            case "runCommand":
                return Success(obj.runCommand());
            case "openReceipt":
                return Success(obj.openReceipt());
            case "errorCode":
                return Success(obj.errorCode());
            case "openShift":
                return Success(obj.openShift());
            case "version":
                return Success(obj.version());
            case "clearPictures":
                return Success(obj.clearPictures());
            case "initSettings":
                return Success(obj.initSettings());
            case "report":
                return Success(obj.report());
            case "printBarcode":
                return Success(obj.printBarcode());
            case "readUniversalCounterSum":
                return Success(obj.readUniversalCounterSum());
            case "receiptTax":
                return Success(obj.receiptTax());
            case "receiptTotal":
                return Success(obj.receiptTotal());
            case "initDevice":
                return Success(obj.initDevice());
            case "checkDocumentClosed":
                return Success(obj.checkDocumentClosed());
            case "isOpened":
                return Success(obj.isOpened());
            case "callScript":
                return Success(obj.callScript());
            case "getSingleSetting":
                // The setting name must be tagged STRING; any other tag throws before the driver
                // is called.
                return Success(obj.getSingleSetting(InvokeArg.String(data, start)));
            case "getParamInt":
                // Parameter ids arrive tagged INT and are narrowed to int, so an id above the int
                // range wraps; for example, 4294967297 reads as 1. The other getParam cases below
                // read their id the same way.
                return Success(obj.getParamInt(InvokeArg.Int(data, start)));
            case "printPictureByNumber":
                return Success(obj.printPictureByNumber());
            case "continuePrint":
                return Success(obj.continuePrint());
            case "operatorLogin":
                return Success(obj.operatorLogin());
            case "pingMarkingServer":
                return Success(obj.pingMarkingServer());
            case "setFooterLines":
                return Success(obj.setFooterLines());
            case "setHeaderLines":
                return Success(obj.setHeaderLines());
            case "writeSalesNotice":
                return Success(obj.writeSalesNotice());
            case "writeDateTime":
                return Success(obj.writeDateTime());
            case "readModelFlags":
                return Success(obj.readModelFlags());
            case "getParamDouble":
                return Success(obj.getParamDouble(InvokeArg.Int(data, start)));
            case "setSingleSetting":
                // The name is at start and the value at start + 1, and both must be STRING. Both
                // are decoded before the driver call, so a bad second argument means
                // setSingleSetting is never reached.
                obj.setSingleSetting(InvokeArg.String(data, start), InvokeArg.String(data, start + 1));
                return Success();
            case "writeLicense":
                return Success(obj.writeLicense());
            case "declineMarkingCode":
                return Success(obj.declineMarkingCode());
            case "getParamBool":
                return Success(obj.getParamBool(InvokeArg.Int(data, start)));
            case "clearMarkingCodeValidationResult":
                return Success(obj.clearMarkingCodeValidationResult());
            case "getParamString":
                return Success(obj.getParamString(InvokeArg.Int(data, start)));
            case "flashFirmware":
                return Success(obj.flashFirmware());
            case "getParamDateTime":
                return Success(obj.getParamDateTime(InvokeArg.Int(data, start)));
            case "closeReceipt":
                return Success(obj.closeReceipt());
            case "readDeviceSetting":
                return Success(obj.readDeviceSetting());
            case "beginNonfiscalDocument":
                return Success(obj.beginNonfiscalDocument());
            case "getParamByteArray":
                return Success(obj.getParamByteArray(InvokeArg.Int(data, start)));
            case "registration":
                return Success(obj.registration());
            case "externalDeviceReadData":
                return Success(obj.externalDeviceReadData());
            case "getSerialNumberRequest":
                return Success(obj.getSerialNumberRequest());
            case "queryUniversalCountersState":
                return Success(obj.queryUniversalCountersState());
            case "externalDeviceWriteData":
                return Success(obj.externalDeviceWriteData());
            case "externalDevicePowerOn":
                return Success(obj.externalDevicePowerOn());
            case "beginReadRecords":
                return Success(obj.beginReadRecords());
            case "readDeviceSettingRaw":
                return Success(obj.readDeviceSettingRaw());
            case "disableOfdChannel":
                return Success(obj.disableOfdChannel());
            case "enableOfdChannel":
                return Success(obj.enableOfdChannel());
            case "resetParams":
                return Success(obj.resetParams());
            case "resetSummary":
                return Success(obj.resetSummary());
            case "uploadPixelBufferCliche":
                return Success(obj.uploadPixelBufferCliche());
            case "fnQueryData":
                return Success(obj.fnQueryData());
            case "writeUniversalCountersSettings":
                return Success(obj.writeUniversalCountersSettings());
            case "changeLabel":
                // changeLabel takes one STRING argument at start and returns its result the same
                // way as the no-argument cases.
                return Success(obj.changeLabel(InvokeArg.String(data, start)));
            case "getMarkingServerStatus":
                return Success(obj.getMarkingServerStatus());
            case "writeDeviceSetting":
                return Success(obj.writeDeviceSetting());
            case "externalDevicePowerOff":
                return Success(obj.externalDevicePowerOff());
            case "parseMarkingCode":
                return Success(obj.parseMarkingCode());
            case "setParam": {
                // The id is at start and the value at start + 1, and the value's own tag chooses
                // which setParam overload runs; for example, {"type":"DOUBLE","value":1.5} calls
                // the double form. An INT value goes through Int(), so it reaches the int form
                // narrowed to 32 bits.
                int paramId = InvokeArg.Int(data, start);
                InvokeArg arg = new InvokeArg(data.getJSONObject(start + 1));
                switch (arg.getType()) {
                    case BOOL:
                        obj.setParam(paramId, arg.Bool());
                        break;
                    case INT:
                        obj.setParam(paramId, arg.Int());
                        break;
                    // A BYTEARRAY value arrives as a JSON array of numbers, each narrowed to a
                    // byte.
                    case BYTEARRAY:
                        obj.setParam(paramId, arg.ByteArray());
                        break;
                    case STRING:
                        obj.setParam(paramId, arg.String());
                        break;
                    // DATETIME text is parsed with InvokeArg's pattern in the JVM default zone, so
                    // the same text can name different instants on devices set to different zones.
                    case DATETIME:
                        obj.setParam(paramId, arg.DateTime());
                        break;
                    case DOUBLE:
                        obj.setParam(paramId, arg.Double());
                        break;
                    // Any tag without a case above ends here with an exception that carries no
                    // message. VOID cannot arrive here, because the JSON constructor already
                    // rejects it.
                    default:
                        throw new Exception();
                }
                // The reply is VOID; success means only that the call did not throw.
                return Success();
            }
            case "uploadPictureFromFile":
                return Success(obj.uploadPictureFromFile());
            case "getRemoteServerInfo":
                return Success(obj.getRemoteServerInfo());
            case "activateLicenses":
                return Success(obj.activateLicenses());
            case "removeLicenses":
                return Success(obj.removeLicenses());
            case "getLastDocumentJournal":
                return Success(obj.getLastDocumentJournal());
            case "devicePoweroff":
                return Success(obj.devicePoweroff());
            case "payment":
                return Success(obj.payment());
            case "initMgm":
                return Success(obj.initMgm());
            case "beginMarkingCodeValidation":
                return Success(obj.beginMarkingCodeValidation());
            case "fnOperation":
                return Success(obj.fnOperation());
            case "cashIncome":
                return Success(obj.cashIncome());
            case "resetUniversalCounters":
                return Success(obj.resetUniversalCounters());
            case "downloadPicture":
                return Success(obj.downloadPicture());
            case "updateFnmKeys":
                return Success(obj.updateFnmKeys());
            case "uploadPictureCliche" :
                return Success(obj.uploadPictureCliche());
            case "reflectionCall":
                return Success(obj.reflectionCall());
            case "setNonPrintableParam": {
                // This case has the same two-argument shape and type dispatch as setParam, but it
                // calls setNonPrintableParam.
                int paramId = InvokeArg.Int(data, start);
                InvokeArg arg = new InvokeArg(data.getJSONObject(start + 1));
                switch (arg.getType()) {
                    case BOOL:
                        obj.setNonPrintableParam(paramId, arg.Bool());
                        break;
                    case INT:
                        obj.setNonPrintableParam(paramId, arg.Int());
                        break;
                    case BYTEARRAY:
                        obj.setNonPrintableParam(paramId, arg.ByteArray());
                        break;
                    case STRING:
                        obj.setNonPrintableParam(paramId, arg.String());
                        break;
                    case DATETIME:
                        obj.setNonPrintableParam(paramId, arg.DateTime());
                        break;
                    case DOUBLE:
                        obj.setNonPrintableParam(paramId, arg.Double());
                        break;
                    default:
                        // Unknown tags fail here the same way as in setParam.
                        throw new Exception();
                }
                return Success();
            }
            case "validateJson":
                return Success(obj.validateJson());
            case "utilTagInfo":
                return Success(obj.utilTagInfo());
            case "utilContainerVersions":
                return Success(obj.utilContainerVersions());
            case "utilFormTlv":
                return Success(obj.utilFormTlv());
            case "utilFormNomenclature":
                return Success(obj.utilFormNomenclature());
            case "processJson":
                return Success(obj.processJson());
            case "cancelReceipt":
                return Success(obj.cancelReceipt());
            case "userMemoryOperation":
                return Success(obj.userMemoryOperation());
            case "writeDeviceSettingRaw":
                return Success(obj.writeDeviceSettingRaw());
            case "printPicture":
                return Success(obj.printPicture());
            case "checkMarkingCodeValidationsReady":
                return Success(obj.checkMarkingCodeValidationsReady());
            case "getMarkingCodeValidationStatus":
                return Success(obj.getMarkingCodeValidationStatus());
            case "readUniversalCounterQuantity":
                return Success(obj.readUniversalCounterQuantity());
            case "cacheUniversalCounters":
                return Success(obj.cacheUniversalCounters());
            case "fnWriteAttributes":
                return Success(obj.fnWriteAttributes());
            case "softLockValidate":
                return Success(obj.softLockValidate());
            case "softLockInit":
                return Success(obj.softLockInit());
            case "uploadDriverScript":
                return Success(obj.uploadDriverScript());
            case "cancelMarkingCodeValidation":
                return Success(obj.cancelMarkingCodeValidation());
            case "softLockQuerySessionCode":
                return Success(obj.softLockQuerySessionCode());
            case "validateKeys":
                return Success(obj.validateKeys());
            case "printPixelBuffer":
                return Success(obj.printPixelBuffer());
            case "enterKeys":
                return Success(obj.enterKeys());
            case "clearUniversalCountersCache":
                return Success(obj.clearUniversalCountersCache());
            case "enterSerialNumber":
                return Success(obj.enterSerialNumber());
            case "readUniversalCountersSettings":
                return Success(obj.readUniversalCountersSettings());
            case "echo": {
                // echo never touches the driver: it decodes the argument at start and encodes it
                // again, which shows what survives the round trip. An INT passes through Int(), so
                // a value outside the int range comes back wrapped. A DATETIME comes back to the
                // millisecond in the JVM default zone.
                InvokeArg arg = new InvokeArg(data.getJSONObject(start));
                switch (arg.getType()) {
                    case BOOL:
                        return Success(arg.Bool());
                    case INT:
                        return Success(arg.Int());
                    case BYTEARRAY:
                        return Success(arg.ByteArray());
                    case STRING:
                        return Success(arg.String());
                    case DATETIME:
                        return Success(arg.DateTime());
                    case DOUBLE:
                        return Success(arg.Double());
                    default:
                        // Any other tag ends in a bare exception, as in the setter cases.
                        throw new Exception();
                }
            }
            case "utilConvertTagValue":
                return Success(obj.utilConvertTagValue());
            case "utilCalcTax":
                return Success(obj.utilCalcTax());
            case "execDriverScript":
                return Success(obj.execDriverScript());
            case "utilMapping":
                return Success(obj.utilMapping());
            case "logWrite": {
                // Three arguments come in order: a STRING log level at start, an INT protocol at
                // start + 1 and a STRING message at start + 2. Each is decoded before logWrite
                // runs.
                String logLevel = InvokeArg.String(data, start);
                int protocol = InvokeArg.Int(data, start + 1);
                String msg = InvokeArg.String(data, start + 2);
                return Success(obj.logWrite(logLevel, protocol, msg));
            }
            case "uploadPictureMemory":
                return Success(obj.uploadPictureMemory());
            case "bluetoothRemovePairedDevices":
                return Success(obj.bluetoothRemovePairedDevices());
            case "uploadPixelBuffer":
                return Success(obj.uploadPixelBuffer());
            case "uploadPixelBufferMemory":
                return Success(obj.uploadPixelBufferMemory());
            case "downloadPixelBuffer":
                return Success(obj.downloadPixelBuffer());
            case "execDriverScriptById":
                return Success(obj.execDriverScriptById());
            case "acceptMarkingCode":
                return Success(obj.acceptMarkingCode());
            case "cashOutcome":
                return Success(obj.cashOutcome());
            case "setUserParam": {
                // This case has the same shape as setParam, routed to setUserParam. The three
                // setter switches list the same six types, so a new ValueType needs a case in each
                // of them.
                int paramId = InvokeArg.Int(data, start);
                InvokeArg arg = new InvokeArg(data.getJSONObject(start + 1));
                switch (arg.getType()) {
                    case BOOL:
                        obj.setUserParam(paramId, arg.Bool());
                        break;
                    case INT:
                        obj.setUserParam(paramId, arg.Int());
                        break;
                    case BYTEARRAY:
                        obj.setUserParam(paramId, arg.ByteArray());
                        break;
                    case STRING:
                        obj.setUserParam(paramId, arg.String());
                        break;
                    case DATETIME:
                        obj.setUserParam(paramId, arg.DateTime());
                        break;
                    case DOUBLE:
                        obj.setUserParam(paramId, arg.Double());
                        break;
                    default:
                        throw new Exception();
                }
                return Success();
            }
        }
        // This line is reached only when no case matches the name, including a name that differs
        // from a case only in letter case.
        throw new Exception("Unexpected method name");
    }
}

client();

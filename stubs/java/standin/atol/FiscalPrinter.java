/*
 * Stand-in for the fiscal printer driver (ru.atol.drivers10.fptr.IFptr; the driver and its printer
 * can't be had here). It keeps what setParam, setNonPrintableParam, setUserParam, setSingleSetting
 * and setSettings store and gives it back through getParam*, getSingleSetting and getSettings;
 * open and close switch isOpened. Every other call is a driver action that answers with the
 * driver's result code: 0 (no error), except the licence and soft-lock calls, which this stand-in
 * always refuses with LICENCE_REFUSED; as it holds no licence, isDriverLocked answers 1 (locked).
 * errorCode and errorDescription tell the last action's code.
 */
package standin.atol;

import org.json.JSONObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.atol.drivers10.fptr.IFptr;

public final class FiscalPrinter {
    public static final int LICENCE_REFUSED = 1;
    private static final Set<String> LICENCE_CALLS = Set.of("activateLicenses", "removeLicenses", "writeLicense",
            "softLockInit", "softLockQuerySessionCode", "softLockValidate");

    private FiscalPrinter() {
    }

    public static IFptr create() {
        Map<Integer, Object> params = new HashMap<>();
        JSONObject settings = new JSONObject();
        boolean[] opened = {false};
        int[] lastCode = {0};
        return (IFptr) Proxy.newProxyInstance(IFptr.class.getClassLoader(), new Class<?>[] {IFptr.class}, (proxy, method, args) -> {
            String name = method.getName();
            switch (name) {
                case "setParam":
                case "setNonPrintableParam":
                case "setUserParam":
                    params.put((Integer) args[0], args[1]);
                    return null;
                case "getParamBool":
                case "getParamString":
                case "getParamDateTime":
                case "getParamByteArray":
                    return params.get(args[0]);
                case "getParamInt":
                    return ((Number) params.getOrDefault(args[0], 0L)).longValue();
                case "getParamDouble":
                    return ((Number) params.getOrDefault(args[0], 0d)).doubleValue();
                case "setSingleSetting":
                    settings.put((String) args[0], args[1]);
                    return null;
                case "getSingleSetting":
                    return settings.optString((String) args[0], "");
                case "setSettings":
                    JSONObject given = new JSONObject((String) args[0]);
                    for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        settings.put(key, given.get(key));
                    }
                    return lastCode[0] = 0;
                case "getSettings":
                    return settings.toString();
                case "open":
                case "close":
                    opened[0] = name.equals("open");
                    return lastCode[0] = 0;
                case "isOpened":
                    return opened[0];
                case "version":
                    return "stand-in";
                case "errorCode":
                    return lastCode[0];
                case "errorDescription":
                    return lastCode[0] == LICENCE_REFUSED ? "Licence refused" : "No error";
                case "resetError":
                    lastCode[0] = 0;
                    return null;
                case "destroy":
                    return null;
                case "isDriverLocked":
                    return 1;
                default:
                    lastCode[0] = LICENCE_CALLS.contains(name) ? LICENCE_REFUSED : 0;
                    return lastCode[0];
            }
        });
    }
}

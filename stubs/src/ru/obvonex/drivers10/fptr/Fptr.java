// Stand-in for the vendor's fiscal driver library ("drivers10" fptr). It is not the vendor's code:
// it holds ONLY the members that ru.obvonex.drivers10.fptr.settings.SettingsActivity calls, with
// canned value lists for the settings screen. It opens no connection; its default TCP address is
// the loopback one.
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fptr implements IFptr {
    private final Map<Integer, String> params = new HashMap<>();

    private static final Map<String, String> MAPPINGS = new HashMap<>();

    static {
        MAPPINGS.put("BaudRate", "[{\"key\":\"1200\",\"description\":\"1200\"},{\"key\":\"2400\",\"description\":\"2400\"},"
                + "{\"key\":\"4800\",\"description\":\"4800\"},{\"key\":\"9600\",\"description\":\"9600\"},"
                + "{\"key\":\"19200\",\"description\":\"19200\"},{\"key\":\"38400\",\"description\":\"38400\"},"
                + "{\"key\":\"57600\",\"description\":\"57600\"},{\"key\":\"115200\",\"description\":\"115200\"}]");
        MAPPINGS.put("Model", "[{\"key\":\"500\",\"description\":\"ККТ (автоопределение)\"}]");
        MAPPINGS.put("Port", "[{\"key\":\"0\",\"description\":\"COM\"},{\"key\":\"1\",\"description\":\"USB\"},"
                + "{\"key\":\"2\",\"description\":\"TCP/IP\"},{\"key\":\"3\",\"description\":\"Bluetooth\"}]");
        MAPPINGS.put("OfdChannel", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"USB (EoU)\"},"
                + "{\"key\":\"2\",\"description\":\"Настройки ККТ\"}]");
        MAPPINGS.put("SilentReboot", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"Да\"}]");
        MAPPINGS.put("MergeReceiptItems", "[{\"key\":\"0\",\"description\":\"Нет\"},{\"key\":\"1\",\"description\":\"Да\"}]");
        StringBuilder zones = new StringBuilder("[");
        for (int i = 1; i <= 11; i++) {
            if (i > 1) zones.append(',');
            zones.append("{\"key\":\"").append(i).append("\",\"description\":\"Зона ").append(i).append("\"}");
        }
        MAPPINGS.put("TimeZone", zones.append(']').toString());
    }

    public Fptr(Context context) {
    }

    @Override
    public void setParam(int paramId, String value) {
        params.put(paramId, value);
    }

    @Override
    public String getParamString(int paramId) {
        String value = params.get(paramId);
        return value == null ? "" : value;
    }

    @Override
    public int utilMapping() {
        String values = MAPPINGS.get(getParamString(LIBFPTR_PARAM_MAPPING_KEY));
        params.put(LIBFPTR_PARAM_MAPPING_VALUE, values == null ? "[]" : values);
        return 0;
    }

    @Override
    public String getSettings() {
        return "{\"AutoReconnect\":true,\"Model\":\"500\",\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"5555\","
                + "\"ComFile\":\"/dev/ttyMT1\",\"BaudRate\":\"115200\",\"MACAddress\":\"\",\"OfdChannel\":\"0\","
                + "\"SilentReboot\":\"0\",\"MergeReceiptItems\":\"0\",\"TimeZone\":\"2\",\"AutoTimeSync\":false,"
                + "\"AutoTimeSyncTime\":\"15\"}";
    }

    @Override
    public void destroy() {
        params.clear();
    }
}

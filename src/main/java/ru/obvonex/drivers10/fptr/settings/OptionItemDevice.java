package ru.obvonex.drivers10.fptr.settings;

/**
 * The address of the device for the chosen port (a MAC address, "host:port" or "file:baud
 * rate"); it is edited in the port's own settings screen.
 */
public class OptionItemDevice extends OptionItem {
    private String deviceAddr = "";
    private String firstValue = null;

    public OptionItemDevice(String key, String text, String textHint) {
        super(key, text, textHint);
        type = itemType.itDevice;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        if (firstValue == null)
            firstValue = deviceAddr;
        this.deviceAddr = deviceAddr == null ? "" : deviceAddr;
    }

    @Override
    public String getValueAsString() {
        return deviceAddr;
    }

    @Override
    public void setValueAsString(String value) {
        setDeviceAddr(value);
    }

    @Override
    public boolean isValueChanged() {
        return firstValue != null && !firstValue.equals(deviceAddr);
    }
}

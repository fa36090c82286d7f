// Stand-in for the vendor's fiscal driver library ("drivers10" fptr). It is not the vendor's code:
// it holds ONLY the members that ru.obvonex.drivers10.fptr.settings.SettingsActivity calls.
package ru.obvonex.drivers10.fptr;

public interface IFptr {
    /** Parameter: the name of the setting whose list of values utilMapping() returns. */
    int LIBFPTR_PARAM_MAPPING_KEY = 65652;
    /** Parameter: the JSON array [{"key":..,"description":..}] utilMapping() returns. */
    int LIBFPTR_PARAM_MAPPING_VALUE = 65653;

    void setParam(int paramId, String value);

    String getParamString(int paramId);

    /** Fills LIBFPTR_PARAM_MAPPING_VALUE with the values of the setting named in LIBFPTR_PARAM_MAPPING_KEY. */
    int utilMapping();

    /** The driver settings as a JSON object. */
    String getSettings();

    void destroy();
}

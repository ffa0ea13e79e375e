package com.amazon.geo.platform.configuration;

import com.amazon.dcp.settings.SettingStringList;

import java.util.List;

/**
 * Allows blocking requests from devices in a certain COR/PFM. This class provides the
 * support by reading two string lists: PFMDisabledList and CORDisabledList.
 * If a device is in a pfm or cor that's blocked, key fetch is reported as disabled.
 */
public class RemoteDisabledConfiguration {

    /** Holds real time information about what pfms have this service disabled */
    private final SettingStringList mPFMDisabledList;

    /** Holds real time information about what cors have this service disabled */
    private final SettingStringList mCORDisabledList;

    /**
     * Both keys lack a realm prefix, so one pair of lists covers all realms. Both default to
     * empty, which disables nothing.
     */
    public RemoteDisabledConfiguration() {
        mPFMDisabledList = new SettingStringList(
                ConfigurationConstants.getPFMDisabledListKey(),
                ConfigurationConstants.getDefaultPFMDisabledList());
        mCORDisabledList = new SettingStringList(
                ConfigurationConstants.getCORDisabledListKey(),
                ConfigurationConstants.getDefaultCORDisabledList());
    }

    /**
     * Entry point to check whether this cor/pfm combination has key fetch
     * disabled
     *
     * @param pfm preferred fulfilling marketplace
     * @param cor country of residence
     * @return true if key fetch is disabled in this cor/pfm; false otherwise
     */
    public boolean isKeyFetchDisabled(String pfm, String cor) {
        // COR is checked first, and the PFM list is read only if the COR is not disabled. A match
        // in either list disables key fetch.
        return isCORDisabled(cor) || isPFMDisabled(pfm);
    }

    private boolean isPFMDisabled(String pfm) {
        // Reads the current setting value on each call, so list updates take effect without
        // recreating this object.
        List<String> pfmDisabledList = mPFMDisabledList.getValue();
        return pfmDisabledList.contains(pfm);
    }

    private boolean isCORDisabled(String cor) {
        List<String> corDisabledList = mCORDisabledList.getValue();
        return corDisabledList.contains(cor);
    }

    /**
     * String representation (useful for debugging)
     *
     * @return String representation of the blocked lists
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The PFM list is labelled "PFMBlockedList" here, although its setting key is
        // PFMDisabledList.
        builder.append("PFMBlockedList: ")
               .append(mPFMDisabledList.getValue())
               .append(" CORDisabledList: ")
               .append(mCORDisabledList.getValue());
        return builder.toString();
    }
}

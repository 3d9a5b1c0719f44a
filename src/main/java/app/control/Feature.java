package app.control;

import com.fsecure.ms.cosmote.R;

/**
 * A feature of the app: the build turns it on with either of its flag resources, and the user
 * with its setting.
 */
public final class Feature<T> {
    public static final Feature<SettingKey> FINDER =
            new Feature<>(R.bool.feature_finder, R.bool.feature_finder_alt, SettingKey.FINDER_ENABLED);

    public final int flagResId;
    public final int altFlagResId;
    public final T setting;

    private Feature(int flagResId, int altFlagResId, T setting) {
        this.flagResId = flagResId;
        this.altFlagResId = altFlagResId;
        this.setting = setting;
    }
}

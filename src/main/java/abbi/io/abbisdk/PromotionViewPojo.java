/*
 * Wraps a promotion's JSON together with the way it is being shown, and can be passed in a Parcel.
 * The promotion id and the cls view type are pulled from the JSON lazily and kept in fields. Only
 * the JSON text and the enum are written to the Parcel, so both lazy values are read again after
 * unparceling.
 */
package abbi.io.abbisdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionViewPojo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PromotionViewPojo>() {
        @Override
        public PromotionViewPojo createFromParcel(Parcel source) {
            // A JSON parse failure is logged and yields null rather than an exception.
            try {
                return new PromotionViewPojo(source);
            } catch (JSONException e) {
                SdkLogger.logError("PromotionViewPojo() error: " + e.getMessage());
            }
            return null;
        }

        @Override
        public PromotionViewPojo[] newArray(int size) {
            return new PromotionViewPojo[size];
        }
    };
    private final JSONObject data;
    private long promotionId;
    String viewType;
    private final PromotionViewType type;

    protected PromotionViewPojo(Parcel in) throws JSONException {
        // Mirrors writeToParcel: first a flag byte, then the JSON text only when the flag is
        // non-zero, then the enum via readValue.
        data = in.readByte() == 0x00 ? null : new JSONObject(in.readString());
        type = (PromotionViewType) in.readValue(PromotionViewType.class.getClassLoader());
        // -532 marks the id as not yet read; getPromotionId compares against this value.
        promotionId = -532;// not yet read from data
    }

    public PromotionViewPojo(JSONObject data, PromotionViewType type) {
        this.data = data;
        this.type = type;
        this.promotionId = -532;// not yet read from data
    }

    @NonNull
    public JSONObject getData() {
        return data;
    }

    @NonNull
    public PromotionViewType getType() {
        return type;
    }

    public long getPromotionId() {
        try {
            // If promotion_id is missing, the sentinel stays in place. Each call then retries the
            // lookup and returns -532.
            if (promotionId == -532) {
                promotionId = data.getLong("promotion_id");
            }
        } catch (JSONException e) {
            SdkLogger.logError("getId() error: " + e.getMessage());
        }
        return promotionId;
    }

    public String getViewType() {
        try {
            // A missing cls leaves viewType null, and it is looked up again on the next call.
            if (viewType == null) {
                viewType = data.getString("cls");
            }
        } catch (JSONException e) {
            SdkLogger.logError("getViewType() error: " + e.getMessage());
        }
        return viewType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null data object is written as a single zero byte, so the reader knows to skip the
        // string.
        if (data == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(data.toString());
        }
        dest.writeValue(type);
    }

    public enum PromotionViewType {
        DEFAULT("default"),
        LINKED_PROMOTION("linked_promotion"),
        SNAPSHOT("snapshot"),
        PREVIEW("preview"),
        SAFE_START("safe_start");
        /**
         * Lower-case string form of each constant, as passed to the constructor.
         */
        public String value;

        PromotionViewType(String name) {
            this.value = name;
        }
    }
}

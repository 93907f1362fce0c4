/*
 * Carries one call to action: its id, the action text and the id of the promotion it belongs to.
 * It can be built directly, from a JSON object, or from a Parcel so it can pass between Android
 * components.
 */
package abbi.io.abbisdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CallToAction implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CallToAction>() {
        @Override
        public CallToAction createFromParcel(Parcel source) {
            return new CallToAction(source);
        }

        @Override
        public CallToAction[] newArray(int size) {
            return new CallToAction[size];
        }
    };
    /**
     * Fixed at construction. The action and promotion id can still be changed through their
     * setters.
     */
    private final long ctaId;
    private String action;
    private long promotionId;

    public CallToAction(long ctaId, String action, long promotionId) {
        this.ctaId=ctaId;
        this.action=action;
        this.promotionId=promotionId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: ctaId, action, promotionId.
     * Changing one side without the other scrambles the values.
     */
    protected CallToAction(Parcel in) {
        this.ctaId = in.readLong();
        this.action = in.readString();
        this.promotionId = in.readLong();
    }

    /**
     * Absent keys fall back to id -1 and action "CLOSE". The promotion id comes from the caller,
     * not from the JSON.
     */
    public CallToAction(JSONObject cta, long promotionId) {
        this.ctaId=cta.optLong("cta_id", -1);
        this.action=cta.optString("cta", "CLOSE");
        this.promotionId=promotionId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getCtaId() {
        return ctaId;
    }

    public String getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "CTAPojo{" +
                "mId=" + ctaId +
                ", mAction='" + action + '\'' +
                ", mPromotionId=" + promotionId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.ctaId);
        dest.writeString(this.action);
        dest.writeLong(this.promotionId);
    }
}

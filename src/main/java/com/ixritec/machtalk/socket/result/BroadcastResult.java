/*
 * Carries a received pass-through message (sender id, topic, payload text and target id) as a
 * Parcelable result built on Result. Instances are only created from a Parcel: CREATOR calls the
 * private constructor, which fills every field through readFromParcel. writeToParcel emits the
 * same fields in the same order after the base fields.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 接收透传消息结果
 */
public class BroadcastResult extends Result {

    /**
     * 发送者id
     */
    private String sender;
    
    /**
     * 主题
     */
    private String topic;
    
    /**
     * 消息体
     */
    private String payload;
    
    /**
     * 接收者id
     */
    private String target;

    /**
     * 功能描述：返回发送者id
     * 
     * @return String
     */
    public String getSender() {
        return sender;
    }

    /**
     * 功能描述：返回主题
     * 
     * @return String
     */
    public String getTopic() {
        return topic;
    }

    /**
     * 功能描述：返回消息体
     * 
     * @return String
     */
    public String getPayload() {
        return payload;
    }

    /**
     * 功能描述：返回接收者id
     * 
     * @return String
     */
    public String getTarget() {
        return target;
    }

    /**
     * Base fields go first so that Result.readFromParcel consumes them before the four strings,
     * and the order sender, topic, payload, target must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(sender);
        dest.writeString(topic);
        dest.writeString(payload);
        dest.writeString(target);
    }
    
    /**
     * createFromParcel and newArray simply delegate to parseParcel and newArrayOf.
     */
    public static final Parcelable.Creator<BroadcastResult> CREATOR = new Parcelable.Creator<BroadcastResult>() {
        public BroadcastResult parseParcel(Parcel in) {
            return new BroadcastResult(in);
        }

        public BroadcastResult[] newArrayOf(int size) {
            return new BroadcastResult[size];
        }

        @Override
        public BroadcastResult[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public BroadcastResult createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        sender = source.readString();
        topic = source.readString();
        payload = source.readString();
        target = source.readString();
    }
    
    /**
     * Result's no-argument constructor runs first, leaving status and code at 0 and message null
     * until readFromParcel overwrites them.
     */
    private BroadcastResult(Parcel in) {
        readFromParcel(in);
    }
}

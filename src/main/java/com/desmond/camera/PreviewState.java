package com.desmond.camera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The preview's geometry, kept across recreation: camera display orientation and rotation, the
 * preview view's size and the size of the frame the guide covers.
 */
public class PreviewState implements Parcelable {

    public int displayOrientation;
    public int displayRotation;
    public int viewWidth;
    public int viewHeight;
    public int frameSize;
    public int initialFrameSize;
    public boolean portrait;

    public PreviewState() {
    }

    private PreviewState(Parcel in) {
        displayOrientation = in.readInt();
        displayRotation = in.readInt();
        viewWidth = in.readInt();
        viewHeight = in.readInt();
        frameSize = in.readInt();
        initialFrameSize = in.readInt();
        portrait = in.readInt() != 0;
    }

    /**
     * The band that covers the preview on each side of a centred square: half the difference
     * between the view's long and short side.
     */
    public int computeFrameSize() {
        return Math.abs(viewHeight - viewWidth) / 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(displayOrientation);
        dest.writeInt(displayRotation);
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeInt(frameSize);
        dest.writeInt(initialFrameSize);
        dest.writeInt(portrait ? 1 : 0);
    }

    public static final Creator<PreviewState> CREATOR = new Creator<PreviewState>() {
        @Override
        public PreviewState createFromParcel(Parcel in) {
            return new PreviewState(in);
        }

        @Override
        public PreviewState[] newArray(int size) {
            return new PreviewState[size];
        }
    };
}

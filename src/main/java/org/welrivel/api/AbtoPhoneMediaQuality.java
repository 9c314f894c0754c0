/*
 * Holds round-trip time, jitter and packet counters as long fields so they can be passed between
 * Android components as a Parcelable. writeToParcel writes the fields, the Parcel constructor
 * reads them back in the same order, and CREATOR is how the platform rebuilds instances. The
 * getters and setters expose each field unchanged.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AbtoPhoneMediaQuality implements Parcelable{

	/**
	 * Fields are package-private, so classes in this package can set them directly as well as
	 * through the setters.
	 */
	long minRtt;
	long maxRtt;
	long avgRtt;

	long minBufferJitter;
	long maxBufferJitter;
	long avgBufferJitter;
	long devBufferJitter;

	long burstJitter;
	long avgBurstJitter;

	long rxPackets;
	long txPackets;

	long rxLostPackets;
	long txLostPackets;


	/**
	 * Called by CREATOR.createFromParcel to rebuild an instance from data written by
	 * writeToParcel.
	 */
	public AbtoPhoneMediaQuality(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Leaves every counter at zero until it is set.
	 */
	public AbtoPhoneMediaQuality(){
		
	}


	/**
	 * Reads must follow writeToParcel field for field; a field added in one place but not at the
	 * same position in the other shifts every later value into the wrong field.
	 */
	private final void readFromParcel(Parcel in){
		minRtt = in.readLong();
		maxRtt = in.readLong();
		avgRtt = in.readLong();

		minBufferJitter = in.readLong();
		maxBufferJitter = in.readLong();
		avgBufferJitter = in.readLong();
		devBufferJitter = in.readLong();

		burstJitter = in.readLong();
		avgBurstJitter = in.readLong();

		rxPackets = in.readLong();
		txPackets = in.readLong();

		rxLostPackets = in.readLong();
		txLostPackets = in.readLong();
	}

	@Override
	public int describeContents() {
		// Returns 0 because the object carries only longs and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(minRtt);
		dest.writeLong(maxRtt);
		dest.writeLong(avgRtt);

		dest.writeLong(minBufferJitter);
		dest.writeLong(maxBufferJitter);
		dest.writeLong(avgBufferJitter);
		dest.writeLong(devBufferJitter);

		dest.writeLong(burstJitter);
		dest.writeLong(avgBurstJitter);

		dest.writeLong(rxPackets);
		dest.writeLong(txPackets);

		dest.writeLong(rxLostPackets);
		dest.writeLong(txLostPackets);


	}


	/**
	 * Parcel looks up a public static field with exactly this name to rebuild instances, so
	 * renaming it breaks unparceling.
	 */
	public static final Parcelable.Creator<AbtoPhoneMediaQuality> CREATOR = new Parcelable.Creator<AbtoPhoneMediaQuality>() {
		@Override
		public AbtoPhoneMediaQuality createFromParcel(final Parcel in) {
			return new AbtoPhoneMediaQuality(in);
		}

		@Override
		public AbtoPhoneMediaQuality[] newArray(final int size) {
			// The returned array holds only nulls until the platform fills it.
			return new AbtoPhoneMediaQuality[size];
		}
	};

	public long getMinRtt() {
		return minRtt;
	}

	public void setMinRtt(long minRtt) {
		this.minRtt = minRtt;
	}

	public long getMaxRtt() {
		return maxRtt;
	}

	public void setMaxRtt(long maxRtt) {
		this.maxRtt = maxRtt;
	}

	public long getAvgRtt() {
		return avgRtt;
	}

	public void setAvgRtt(long avgRtt) {
		this.avgRtt = avgRtt;
	}

	public long getMinBufferJitter() {
		return minBufferJitter;
	}

	public void setMinBufferJitter(long minBufferJitter) {
		this.minBufferJitter = minBufferJitter;
	}

	public long getMaxBufferJitter() {
		return maxBufferJitter;
	}

	public void setMaxBufferJitter(long maxBufferJitter) {
		this.maxBufferJitter = maxBufferJitter;
	}

	public long getAvgBufferJitter() {
		return avgBufferJitter;
	}

	public void setAvgBufferJitter(long avgBufferJitter) {
		this.avgBufferJitter = avgBufferJitter;
	}

	public long getDevBufferJitter() {
		return devBufferJitter;
	}

	public void setDevBufferJitter(long devBufferJitter) {
		this.devBufferJitter = devBufferJitter;
	}

	public long getBurstJitter() {
		return burstJitter;
	}

	public void setBurstJitter(long burstJitter) {
		this.burstJitter = burstJitter;
	}

	public long getAvgBurstJitter() {
		return avgBurstJitter;
	}

	public void setAvgBurstJitter(long avgBurstJitter) {
		this.avgBurstJitter = avgBurstJitter;
	}

	public long getRxPackets() {
		return rxPackets;
	}

	public void setRxPackets(long rxPackets) {
		this.rxPackets = rxPackets;
	}

	public long getTxPackets() {
		return txPackets;
	}

	public void setTxPackets(long txPackets) {
		this.txPackets = txPackets;
	}

	public long getRxLostPackets() {
		return rxLostPackets;
	}

	public void setRxLostPackets(long rxLostPackets) {
		this.rxLostPackets = rxLostPackets;
	}

	public long getTxLostPackets() {
		return txLostPackets;
	}

	public void setTxLostPackets(long txLostPackets) {
		this.txLostPackets = txLostPackets;
	}
}

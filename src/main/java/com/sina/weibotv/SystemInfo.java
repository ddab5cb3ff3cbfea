package com.sina.weibotv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class SystemInfo implements Cachable {

	static final String TAG = SystemInfo.class.getSimpleName();
	private long lastExitTimestamp;
	private long totalRunningTime;
	/**
	 * Transient: set at construction and at each write, and never read back, so each session
	 * measures from its own start.
	 */
	private transient long startTimestamp;
	private boolean soundEnable;

	SystemInfo() {
		startTimestamp = System.currentTimeMillis();
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException {
		// Must read in the same order as writeExternal writes: long, long, boolean.
		lastExitTimestamp = input.readLong();
		totalRunningTime = input.readLong();
		soundEnable = input.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		long now = System.currentTimeMillis();
		// Each write adds the span since construction or the last write. Starting at 1000, writes
		// at 5000 and 8000 add 4000, then 3000.
		totalRunningTime += now - startTimestamp;
		startTimestamp = now;
		lastExitTimestamp = now;
		output.writeLong(lastExitTimestamp);
		output.writeLong(totalRunningTime);
		output.writeBoolean(soundEnable);
	}

	public boolean isSoundEnable() {
		return soundEnable;
	}

	public void setSoundEnable(boolean soundEnable) {
		this.soundEnable = soundEnable;
	}

	@Override
	public String getCacheID() {
		return MD5.hexdigest(getClass().getCanonicalName());
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SystemInfo [lastExitTimestamp=")
			.append(new Date(lastExitTimestamp))
			.append(", totalRunningTime=")
			.append(totalRunningTime / 1000 + "s")
			.append("]");
		return builder.toString();
	}

}

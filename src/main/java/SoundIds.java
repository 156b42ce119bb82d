/**
 * Sound index of every sound id: the index equals the id (91 sounds).
 */
final class SoundIds {
	/**
	 * An identity table, so looking up sound id i in it finds position i.
	 */
	static final int[] ids = new int[91];

	static {
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
	}

	private SoundIds() {
	}
}

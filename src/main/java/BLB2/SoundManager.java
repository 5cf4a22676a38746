/*
 * Two-channel sound playback over the MIDP media API. init allocates per-sound arrays and two
 * channel slots, and load stores each sound's bytes, optionally prefetching a player. play only
 * records a request on the sound's channel, after the enable switches and priority checks pass.
 * update later starts one pending request per call. stopChannel and stopAll stop playback and
 * release players built for a single play.
 */
package BLB2;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager
{
	static boolean musicEnabled;
	static boolean sfxEnabled;
	static boolean[] pending;
	static int[] channelSound;
	static int[] loopCounts;
	static ByteArrayInputStream[] streams;
	static Player[] preloaded;
	static Player[] players;
	/**
	 * Indexed by sound id; a new sound replaces one already playing on its channel only if its
	 * value is strictly lower.
	 */
	static byte[] priorities = { 4, 5, 5, 0, 2, 1, 1, 1, 1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100 };
	static byte[] soundTypes;
	/**
	 * Indexed by the sound type with bit 0x80 cleared and the value kept to one byte.
	 */
	static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr" };
	static boolean enabled;

	static
	{
		musicEnabled = false;
		sfxEnabled = false;
		enabled = true;
	}

	/**
	 * Must run before load, play or update; count is the number of sound ids, and the channel
	 * count is fixed at two.
	 */
	static void init(int count)
	{
		soundTypes = new byte[count];
		preloaded = new Player[count];
		players = new Player[2];
		pending = new boolean[2];
		channelSound = new int[2];
		loopCounts = new int[2];

		for (int index = 0; index < players.length; index++) {
			pending[index] = false;
			channelSound[index] = -1;
			loopCounts[index] = 0;
		}

		streams = new ByteArrayInputStream[count];
	}

	static void load(byte[] data, int index, int type, boolean preload) {
		try {
			// The stream is stored before the player is built, so a failed preload is silently
			// ignored and the sound then plays through a fresh player each time.
			streams[index] = new ByteArrayInputStream(data);
			soundTypes[index] = (byte)type;
			if (preload) {
				preloaded[index] = Manager.createPlayer(streams[index], mimeTypes[(type & 0xFFFFFF7F & 0xFF)]);
				preloaded[index].realize();
				preloaded[index].prefetch();
			}
		} catch (Exception e) {
		}
	}

	// Wave and AMR sounds use channel 0, all other types channel 1
	static int channelFor(int soundType) { return ((soundType & 0xFFFFFF7F & 0xFF) != 1 && (soundType & 0xFFFFFF7F & 0xFF) != 4) ? 1 : 0; }

	static boolean isPlaying(int sound)
	{
		int channel = channelFor(soundTypes[sound]);
		if (pending[channel] && (channelSound[channel] == sound)) return true;
		Player player;
		if ((player = players[channel]) != null) {
			try {
				if ((player.getState() == Player.STARTED) && (channelSound[channel] == sound)) return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	static boolean isChannelPlaying(int channel)
	{
		if (pending[channel]) return true;
		Player player;
		if ((player = players[channel]) != null) {
			try {
				if (player.getState() == Player.STARTED) return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	static void play(int sound, int loops)
	{
		// Sounds 0–2 need sound effects on; higher ids need music on, except 5 and 6, which also
		// play with only sound effects on.
		if ((sound < 0) || (streams == null) && (preloaded == null))
			return;
		if (sound < 3) {
			if (!sfxEnabled)
				return;
		} else if (!musicEnabled) {
			if (!sfxEnabled)
				return;
			if ((sound != 5) && (sound != 6))
				return;
		}
		// With Game.soundOn off, every sound whose priority value is 3 is muted.
		if ((!Game.soundOn) && (priorities[sound] == 3)) return;

		int channel;
		// Re-requesting the sound already playing is ignored; another sound must have a lower
		// priority value than the current one to take the channel.
		if (isChannelPlaying(channel = channelFor(soundTypes[sound])))
		{
			if (sound == channelSound[channel])
				return;
			if ((channelSound[channel] >= 0) && (priorities[sound] >= priorities[channelSound[channel]]))
				return;
		}
		loopCounts[channel] = loops;
		channelSound[channel] = sound;
		pending[channel] = true;
	}

	static void update()
	{
		if (players == null) return;

		for (int channel = 0; channel < players.length; channel++) {
			if (pending[channel]) {
				// A request that may not play now is dropped, and the next channel is handled.
				pending[channel] = false;
				if (channelSound[channel] < 0) continue;

				// The enable switches are checked again, since they may have changed since play().
				if (channelSound[channel] < 3) {
					if (!sfxEnabled) continue;
				} else if (!musicEnabled) {
					if (!sfxEnabled) continue;
					if ((channelSound[channel] != 5) && (channelSound[channel] != 6))
						continue;
				}
				stopChannel(channel);

				try
				{
					byte type = soundTypes[channelSound[channel]];
					Player player = null;
					if (preloaded[channelSound[channel]] != null) {
						player = preloaded[channelSound[channel]];
					} else {
						// Non-preloaded sounds rewind the shared stream and build a fresh player
						// each time; stopChannel closes it.
						streams[channelSound[channel]].reset();
						player = Manager.createPlayer(streams[channelSound[channel]], mimeTypes[(type & 0xFFFFFF7F & 0xFF)]);
						player.realize();
						player.prefetch();
					}
					players[channel] = player;
					// Sound 3 keeps whatever loop count its player already has.
					if (channelSound[channel] != 3)
						player.setLoopCount(loopCounts[channel]);
					player.start();
					// Only one channel starts per call; a pending request on channel 1 waits for
					// the next update when channel 0 started.
					return;
				}
				catch (Exception e) {
				}
			}
		}
	}

	public static void stopChannel(int channel)
	{
		if (players[channel] != null)
			try {
				players[channel].stop();
				players[channel].setMediaTime(0L);
				// A player built for one play (not a preloaded one) is closed, which frees its media.
				int index = preloaded.length;
				while ((--index >= 0) && (preloaded[index] != players[channel]));
				if (index < 0)
					players[channel].close();
				players[channel] = null;
			} catch (Exception e) {
			}
	}

	/**
	 * Pending requests are cleared after the stop, so nothing queued before stopAll starts on the
	 * next update.
	 */
	public static void stopAll() { for (int index = 0; index < players.length; index++) stopChannel(index);
		for (int index = 0; index < players.length; index++) {
			pending[index] = false;
			channelSound[index] = -1;
			loopCounts[index] = 0;
		}
	}
}

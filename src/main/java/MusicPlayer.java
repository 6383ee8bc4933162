/*
 * Holds four MIDI player slots, one per track number, plus a static text-wrapping helper.
 * playTrack rebuilds a slot's player from the resource /<track>.mid and starts it looping; stopAll
 * closes every slot and resets currentTrack to -1. wrapText shares no state with the players and
 * measures text with a Font to build a Vector of lines.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	
	private Player[] player = null;
	
	public int currentTrack = -1;
		
	public MusicPlayer(final StarGameCanvas parent) {
		
		final Hashtable cache = new Hashtable();
		
		final String[] codes = new String[]{"*&0", "*&0", "*&0", "*&0", "*&0"};
		final String[] dataFiles = new String[]{"image.bin", "script.bin", "sound.bin", "words.bin"};
		
		this.player = new Player[4];
	}
	
	public final void playTrack(final int track, final int option) {
		
		// Recorded even when track is outside 0..3 and nothing plays.
		this.currentTrack = track;
		
		if (track >= 0 && track < this.player.length) {
			
			try {
				// The old player, started or not, is stopped and closed before it is replaced.
				if (this.player[track] != null) {
					this.player[track].stop();
					this.player[track].close();
					this.player[track] = null;
				}

				InputStream instream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString());
				
				try {
					// If creation throws, the slot stays empty.
					this.player[track] = Manager.createPlayer(instream, "audio/midi");
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (MediaException e) {
				e.printStackTrace();
			}

			try {
				// Nothing starts if creation failed; otherwise the player is prefetched, set to
				// loop without end (-1) and set to volume level 30.
				if (this.player[track] == null || this.player[track].getState() == Player.STARTED) {
					return;
				}

				this.player[track].prefetch();
				this.player[track].setLoopCount(-1);

				VolumeControl vol = (VolumeControl)this.player[track].getControl("VolumeControl");
				vol.setLevel(30);

				this.player[track].start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public final void stopAll() {
		
		for(int i = 0; i < this.player.length; ++i) {
			
			if (this.player[i] != null) {

				// Any failure while stopping or closing is ignored, so the remaining slots are
				// still released.
				try {
					this.player[i].stop();
					this.player[i].close();
					this.player[i] = null;
					System.gc();
				} catch (Exception e) {
				}

				System.gc();
			}
		}

		this.currentTrack = -1;
	}
	
	// Splits text into lines no wider than maxWidth, preferring to break after
	// one of the characters in searchString and honouring explicit newlines.
	public static Vector wrapText(final String text, final Font font, int maxWidth, final String searchString) {
		Vector stringList = new Vector();
		String currentString = text;
		// Starts at 1 so the first line's width search begins from one character; later it carries
		// the previous line's length as the next guess.
		int smallestSubLength = 1;
		
		try	{
			while(!currentString.equals("")) {

			boolean gotResult = false;
			int splitIndex;
			// A newline after the first character ends the line there, unless the text before it
			// is already too wide, in which case the width search decides.
			if ((splitIndex = currentString.indexOf("\n")) > 0 && font.stringWidth(currentString.substring(0, splitIndex - 1)) >= maxWidth) {
				splitIndex = -1;
			}
			
			if (splitIndex == -1) {
				// smallestSubLength holds the previous line's length, used as the starting guess. The
				// rest is taken whole only if it fits; else the guess stays below its length so
				// the search below runs.
				if (smallestSubLength > currentString.length() && font.stringWidth(currentString) <= maxWidth) {
					splitIndex = currentString.length();
				} else {
					splitIndex = Math.min(smallestSubLength, currentString.length() - 1);
					// From here smallestSubLength holds the pixel limit, not a length.
					smallestSubLength = maxWidth;
					// The search steps back when the guess is too wide and forward otherwise,
					// stopping at the longest prefix that fits; with 10-pixel characters and
					// maxWidth 50 it stops at 5, since 50 fits and 60 does not.
					int increment = (font.stringWidth(currentString.substring(0, splitIndex)) > smallestSubLength) ? -1 : 1;

					if (splitIndex < currentString.length()) {
						do {
							if (font.stringWidth(currentString.substring(0, splitIndex)) <= smallestSubLength && font.stringWidth(currentString.substring(0, splitIndex + 1)) > smallestSubLength) {
								break;
							}
							
							splitIndex += increment;
							
						} while (splitIndex != currentString.length());
					}
				}

				if (!searchString.equals("")) {
					// The width-based split is kept to fall back on when no break character is
					// found.
					smallestSubLength = splitIndex;
					
					if (splitIndex < currentString.length()) {
						do {
							// Walks back until the character just before the split is in
							// searchString, so lines end after such a character.
							if(searchString.indexOf(currentString.substring(splitIndex - 1, splitIndex)) != -1) {
								gotResult = true;
								break;
							}

							splitIndex--;
						} while(splitIndex != 0);
					}

					if (gotResult == false) {
						splitIndex = smallestSubLength;
					}
				}
			}

			smallestSubLength = splitIndex;

			stringList.addElement(currentString.substring(0, splitIndex));

			if (splitIndex == currentString.length()) {
				currentString = "";
			} else {
				// A single newline at the start of the rest is dropped so it does not begin the
				// next line.
				splitIndex = (currentString = currentString.substring(splitIndex)).substring(0, 1).equals("\n") ? 1 : 0;
				currentString = currentString.substring(splitIndex);
			}
			}
		} catch (Exception e) {
			System.out.println("getSubsection:" + e);
		}
		
		return stringList;
    }
}

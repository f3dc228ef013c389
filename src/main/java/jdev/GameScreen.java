/*
 * Drives a full-screen canvas game. The constructor reads packed tables from the main resource
 * file, then the run loop on the game thread steps a numeric state machine about twenty times a
 * second while paint draws the current state. Screens are built from frame sets read from the UI
 * file. Each set lists the image ids it uses, and per-image reference counts decide which images
 * stay decoded. setState loads the next screen's sets before callers release the old ones, so
 * shared images stay alive. State 101 hands ticks and painting to GameLogic.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so gameThread can drive run; the constructor creates that thread but does
 * not start it. Key events only set the key fields, and pollKey reads them on the next tick.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Main table file; despite the .png name the constructor reads it as a DataInputStream of
	 * counts and length-prefixed arrays.
	 */
	private String mainResourcePath = "/res.png";
	
	/**
	 * Holds every image as a short length followed by its encoded bytes; the load pass finds image
	 * k at byte offset sectionOffsets[3][k].
	 */
	private String imageResourcePath = "/resimg.png";
	
	/**
	 * Frame-set file: set i begins sectionOffsets[4][i] bytes in and holds a short-prefixed
	 * image-id array followed by a short-prefixed frame array.
	 */
	private String uiResourcePath = "/resUI.bin";
	
	/**
	 * Data-set file read by loadDataSet starting at sectionOffsets[1][0].
	 */
	private String dataSetResourcePath = "/resDataSets.bin";

	/**
	 * Decoded images indexed by image id; an entry is null while its use count is zero or before a
	 * load pass has reached it.
	 */
	private Image[] images;
	
	/**
	 * Reference count per image: each loaded frame set or map adds one for every time it lists the
	 * id. Values are bytes, so more than 127 live references wrap negative and the image is then
	 * treated as unused.
	 */
	private byte[] imageUseCounts;
	
	/**
	 * Offset tables from the main file: [1] data sets, [3] image offsets (its length is the image
	 * count), [4] frame-set offsets (its length is the set count), [5] one entry per map, or null
	 * when the file stores none.
	 */
	private int[][] sectionOffsets;
	
	/**
	 * Two ints per sprite piece. The first packs the image id (top 8 bits) and the source x and y,
	 * each in 12 bits with a 2048 bias. The second packs the transform (top 8 bits), width and
	 * height (12 bits each).
	 */
	private int[] spriteTable;
	
	/**
	 * Frame sets reached through nested draw ops, one vector per UI set; each is filled on first
	 * use and kept afterwards.
	 */
	private Vector[] frameLists;
	
	/**
	 * Maps a nested reference id to a frame set number (high byte) and a frame number within it
	 * (low byte).
	 */
	private short[] spriteLookup;
	
	/**
	 * One entry per frame: a list of packed ops, each placing either an image piece or a nested
	 * frame at a signed offset.
	 */
	private int[][] drawOps;
	
	/**
	 * Per map, per layer short arrays read from the main file after the frame table.
	 */
	protected short[][][] mapCells;
	
	/**
	 * One int per map, read just before that map's layers.
	 */
	private int[] mapOffsets;
	
	/**
	 * Strings from the main file; entries 2, 3, 6 and 7 become the about, help, data and option
	 * texts.
	 */
	private String[] textTable;
	
	/**
	 * Layout size: coordinates across the screens derive from these, and drawSprite resets the
	 * clip to this full area.
	 */
	static short screenWidth = 240, screenHeight = 320;
	
	/**
	 * Remap pairs (from, to) read from the main file when its header flag is set; null leaves key
	 * codes as they are. The pairs are bytes, so only codes from -128 to 127 can be mapped.
	 */
	private byte[] keyMap = null;
	
	public Thread gameThread;
	
	/**
	 * Key code being held, 0 for none; keyPressed sets it and pollKey clears it once a release has
	 * been seen.
	 */
	private int heldKey = 0;
	
	/**
	 * -1 marks a fresh press; pollKey turns it into a four-tick pause before auto-repeat, counting
	 * down while it returns -1000.
	 */
	private byte keyRepeatTimer = 0;
	
	/**
	 * Ticks after a release during which a new press is not treated as fresh, so that press
	 * repeats without the initial pause.
	 */
	private byte keyDelayTimer = 0;
	
	/**
	 * Nonzero once a release has arrived; pollKey consumes it after choosing the current key, so a
	 * tap shorter than a tick still registers once.
	 */
	private int keyReleaseFlag = 0;
	
	/**
	 * Logo countdown before the main loop, then a tick counter that animated draws divide (/ 3, >>
	 * 1, >> 2) to get frame numbers.
	 */
	public int frameCounter = 0;
	
	/**
	 * Load progress: positive values make paint show only the loading bar, and -1 marks the end of
	 * a load pass.
	 */
	private byte fadeStep;
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Font height plus two pixels of spacing; every text line step and scroll offset uses it.
	 */
	protected byte lineHeight = (byte)(font.getHeight() + 2);
	
	/**
	 * Current screen number that both run and paint switch on; previousState is the state setState
	 * replaced, used by the pause and sound screens to return.
	 */
	private byte state, previousState;
	
	/**
	 * Each vector is a frame set as loadFrames fills it: element 0 holds the image ids and element
	 * 1 the frames. It is empty when released.
	 */
	private Vector titleLayer = new Vector(), titleBackLayer = new Vector(), titleFrontLayer = new Vector(), titleButtons = new Vector(), dialogFrame = new Vector(), softKeyLayer = new Vector(), dialogButtons = new Vector(), loadingBarLayer = new Vector(), loadingBackLayer = new Vector(), backgroundLayer = new Vector(), levelBannerLayer = new Vector(), numberLayer = new Vector(), scoreLayer = new Vector(), menuBackLayer = new Vector(), menuCursorLayer = new Vector(), menuTitleLayer = new Vector(), menuHintLayer = new Vector(), selectBackLayer = new Vector(), selectLeftLayer = new Vector(), selectRightLayer = new Vector(), bottomBarLayer = new Vector(), buttonLayer = new Vector(), boardLayer = new Vector();
	
	/**
	 * Eight (x, y) pairs forming the seat ring: pair 0 is the screen centre, pair 4 the top and
	 * the others lie around it. The state 8 screen puts character (selection + t) mod 8 at pair t.
	 */
	private int[] boardSlotPositions =
	{ screenWidth / 2, screenHeight / 2, screenWidth / 2 - 47, screenHeight / 2 - 27, screenWidth / 2 - 73, screenHeight / 2 - 49, screenWidth / 2 - 42, screenHeight / 2 - 61, screenWidth / 2, screenHeight / 2 - 73, screenWidth / 2 + 42, screenHeight / 2 - 61, screenWidth / 2 + 73, screenHeight / 2 - 49, screenWidth / 2 + 47, screenHeight / 2 - 27 };
	
	/**
	 * More frame sets; logoLayers instead holds splash Image objects and is set to null when the
	 * logo countdown ends.
	 */
	private Vector gameBackLayer = new Vector(), tokenLayer = new Vector(), highlightLayer = new Vector(), slotLayer = new Vector(), characterLayer = new Vector(), characterBackLayer = new Vector(), confirmLayer = new Vector(), confirmIconLayer = new Vector(), aboutLayer = new Vector(), aboutTextLayer = new Vector(), skipLayer = new Vector(), logoLayers = new Vector();
	
	/**
	 * The first left soft key on the exit screen sets this and swaps to the second image; the next
	 * left soft key starts ExitTask.
	 */
	private boolean exitReady = false;
	
	private Image exitImage, lastImage;
	
	public GameLogic gameLogic;
	
	/**
	 * Text prepared for the screens; optionTexts has one entry per line of textTable[7], read as
	 * three per character followed by the locked-slot text at index 24.
	 */
	private String[] menuLines, dataLines, aboutLines, optionTexts, tipLines;
	
	/**
	 * Checked once per tick by the main loop, which ends after the tick in which it becomes true.
	 */
	private boolean quitRequested = false;
	
	private boolean pendingFlag = false;
	
	//current menu selection cursor
	private int selection = 0, selectionMax = 0;
	
	/**
	 * Characters picked so far on the seat board; mode 0 needs 2 and mode 1 needs 3 before the
	 * session can start.
	 */
	private int placedCount = 0;
	
	/**
	 * Which of the eight characters are already picked on the seat board.
	 */
	private boolean[] placedSlots = new boolean[8];
	
	/* [0] = status, the following entries = chosen character indices (-1 when empty) */
	public byte[] sessionBytes = null;
	
	/**
	 * currentIndex is the chosen character; secondIndex and thirdIndex receive the other seats
	 * from sessionBytes before a session starts.
	 */
	public byte currentIndex, secondIndex, thirdIndex;
	
	//three flags for each of the eight characters
	public byte[][] slotState;
	
	//level value for each of the eight characters
	public byte[] slotLevel;
	
	/**
	 * Static, so the sound choice is shared by every instance and kept across screens.
	 */
	public static boolean soundOn = false;
	
	public SoundPlayer soundPlayer;
	
	/**
	 * Intro animation frame; it rises on every third tick and forces the right soft key at 34.
	 */
	private int skipTimer = 0;
	
	/**
	 * True while the no-save prompt is shown on the continue screen; arrows are ignored then and
	 * the soft keys answer it.
	 */
	private boolean noSaveDialog = false;
	
	/**
	 * First visible line of scrolling text, counted in lines; reset when a page is left or
	 * changed.
	 */
	private int scrollOffset = 0;
	
	/**
	 * 0 when the help page was opened from the title (title drawn behind, back returns to 100); 1
	 * when opened from state 12 (plain background, back returns to 12).
	 */
	private int menuMode = 0;
	
	private Image[] titleImages;
	
	private Image plusImage;
	
	/**
	 * True while state 12's leave dialog is open; arrows are ignored then.
	 */
	private boolean aboutOpen = false;
	
	/**
	 * Reads the main table in one fixed order, loads the splash images and preloads the intro set.
	 * Any exception ends construction silently, leaving the later fields unset.
	 */
	public GameScreen()
	{
		try
		{
			// With extras the logo state 0 shows first; otherwise paint starts on state 1's
			// loading text.
			if(CatMID.showExtras)
				state = 0;
			else
				state = 1;
			
			int count = 0;
			boolean hasHeader;
			
			// Each block below consumes exactly what the file stores in sequence, so moving any
			// read shifts every read after it.
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(mainResourcePath));
			
			count = in.readInt();
			
			// The top byte of the first int is the section count and bit 23 says whether the
			// key-map header follows. Example: 0x06800000 gives six sections with a header.
			hasHeader = (count >> 23 & 1) != 0;
			
			sectionOffsets = new int[count >> 24][];
			
			for(int i = 0; i < sectionOffsets.length; ++i)
				sectionOffsets[i] = (int[]) readArray(in, 0, 1);
			
			// Image and frame-set counts come from the lengths of sections 3 and 4, so both
			// sections must be present.
			images = new Image[sectionOffsets[3].length];
			
			imageUseCounts = new byte[images.length];
			
			frameLists = new Vector[sectionOffsets[4].length];
			
			for(int i = 0; i < frameLists.length; ++i)
				frameLists[i] = new Vector();
			
			for(int i = 0; i < imageUseCounts.length; ++i)
				imageUseCounts[i] = 0;
			
			// The leading string, and the two int arrays after the text table, are read only to
			// move the stream forward.
			in.readUTF();
			textTable = (String[]) readArray(in, 0, 0);
			
			readArray(in, 0, 1);
			readArray(in, 0, 1);
			
			spriteLookup = (short[]) readArray(in, 0, 2);
			// The short gives the piece count; twice that many ints are then read as a
			// fixed-length array, two per piece.
			spriteTable = new int[in.readShort() << 1];
			
			spriteTable = (int[]) readArray(in, spriteTable.length, 1);
			
			count = in.readShort();
			
			drawOps = new int[count][];
			
			for(int i = 0; i < count; ++i)
				drawOps[i] = (int[]) readArray(in, 0, 1);
			
			// A single byte gives the map count, so at most 127 maps are possible.
			count = in.readByte();
			
			mapOffsets = new int[count];
			mapCells = new short[count][][];
			
			for(int i = 0; i < count; ++i)
			{
				mapOffsets[i] = in.readInt();
				
				byte layers = in.readByte();
				
				mapCells[i] = new short[layers][];
				
				for(int n = 0; n < layers; ++n)
					mapCells[i][n] = (short[]) readArray(in, 0, 2);
			}
			
			// The header skips a byte and two shorts, then reads keyCount byte pairs; a count of
			// zero leaves keyMap null.
			if(hasHeader)
			{
				in.readByte();
				
				in.readShort();
				in.readShort();
				
				short keyCount = 0;
				
				if((keyCount = in.readByte()) > 0)
					keyMap = (byte[]) readArray(in, keyCount << 1, 3);
			}
			
			in.close();
			
			//loads logo splash images until one is missing
			int i = 0;
			// Image.createImage throws once /logoN.png is missing, which ends the loop; the
			// countdown is then five half-second steps per logo plus one. Example: two logos give
			// frameCounter 11.
			try
			{
				Image logo;
				for(; (logo = Image.createImage("/logo".concat(String.valueOf(i)).concat(".png"))) != null; i++)
					logoLayers.addElement(logo);
			} catch(Exception ex)
			{
				frameCounter = logoLayers.size() * 5 + 1;
			}
			
			// The filled vector is not kept here.
			loadDataSet(0, new Vector());
			
			skipLayer = new Vector();
			
			// Loaded with images so the intro animation of state 13 is ready; it is released when
			// that state is left.
			loadFrames(38, skipLayer, true);
			
			slotState = new byte[8][3];
			
			slotLevel = new byte[8];
			
			soundPlayer = new SoundPlayer();
			
			gameThread = new Thread(this);
			
		} catch(Exception e)
		{
		}
	}
	
	/**
	 * Drops one reference for each cell id of a session's map, passing mode to updateImageUse,
	 * then clears the session's map arrays. Mode 0 decrements without purging, so images the next
	 * map also uses are not freed and decoded again.
	 */
	final void releaseSession(GameLogic session, int mode)
	{
		updateImageUse(session.cells, mode);
		
		session.cells = null;
		session.header = null;
		session.texts = null;
		session.textIndexes = null;
		session.objects = null;
	}
	
	/**
	 * Replaces the session's map with /resmapN.bin. Returns false when there are no maps or index
	 * is outside 0 to map count - 1, otherwise true; read errors are caught and leave the
	 * remaining fields unset.
	 */
	final boolean loadMap(int index, GameLogic session, boolean b)
	{
		// Releasing first removes the old map's references before the new map's ids are counted.
		releaseSession(session, 0);
		
		if(sectionOffsets[5] == null)
			return false;
		
		if((index >= 0) && (index < sectionOffsets[5].length))
		{
			String path = "/resmap".concat(String.valueOf(index)).concat(".bin");
			
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
			
			try
			{
				in.readUTF();
				session.cells = (short[]) readArray(in, 0, 2);
				String names[] = (String[]) readArray(in, 0, 0);
				int nameIndexes[] = (int[]) readArray(in, 0, 1);
				// Twelve header bytes; bytes 6 to 9 feed the extents computed below.
				session.header = new byte[12];
				
				in.read(session.header);
				
				// Five ints, and an optional array of s * 2 shorts, are read only to move the
				// stream forward.
				readArray(in, 5, 1);
				
				short s;
				if((s = in.readShort()) > 0)
					readArray(in, s << 1, 2);
				
				// Two sprite id lists, each a short length followed by that many bytes.
				for(int i = 0; i < 2; ++i)
				{
					s = in.readShort();
					session.spriteIds[i] = new byte[s];
					
					in.read(session.spriteIds[i]);
				}
				
				s = in.readShort();
				// Text group 0 is the names read above and groups 1 to s follow in the file, so
				// both arrays get s + 1 slots.
				session.texts = new String[s + 1][];
				session.textIndexes = new int[s + 1][];
				session.texts[0] = names;
				session.textIndexes[0] = nameIndexes;
				
				for(int i = 0; i < s; ++i)
				{
					session.texts[i + 1] = (String[]) readArray(in, 0, 0);
					session.textIndexes[i + 1] = (int[]) readArray(in, 0, 1);
				}
				
				byte columns = in.readByte(), rows = in.readByte();
				
				// rows arrays of columns ints each, read with a fixed length, so the file stores
				// no length prefix for them.
				session.objects = new int[rows][];
				
				for(int i = 0; i < rows; ++i)
					session.objects[i] = (int[]) readArray(in, columns, 1);
				
				// counts[8] = columns*header[6] + rows*header[9] and counts[9] = rows*header[8] +
				// columns*header[7]. Example: 10 columns, 8 rows, header[6] 16 and header[9] 4
				// give counts[8] = 192.
				session.counts[8] = (short) (columns * session.header[6] + rows * session.header[9]);
				session.counts[9] = (short) (rows * session.header[8] + columns * session.header[7]);
				session.counts[10] = columns;
				session.counts[11] = rows;
				
			} catch(Exception e)
			{
			}
			try
			{
				in.close();
				
				// Mode 3 counts the new map's cell ids and decodes any missing images in one pass.
				updateImageUse(session.cells, 3);
			} catch(Exception e)
			{
			}
			
			return true;
		} else
			return false;
	}
	
	/**
	 * Reads one array. length > 0 fixes the element count; otherwise a short count is read first.
	 * Type 0 gives String[] of UTF strings, 1 int[], 2 short[] and 3 byte[]. A count of zero or
	 * less, or any other type, returns null.
	 */
	private static Object readArray(DataInputStream in, int length, int type)
			throws IOException
	{
		Object array = null;
		int count;
		if(length > 0)
			count = length;
		else
			count = in.readShort();
		
		if(count > 0)
			switch(type)
			{
				case 0:
					array = new String[count];
					for(int i = 0; i < count; ++i)
						((String[]) array)[i] = in.readUTF();
					break;
				
				case 1:
					array = new int[count];
					for(int i = 0; i < count; ++i)
						((int[]) array)[i] = in.readInt();
					break;
				
				case 2:
					array = new short[count];
					for(int i = 0; i < count; ++i)
						((short[]) array)[i] = in.readShort();
					break;
				
				case 3:
					array = new byte[count];
					in.read((byte[]) array);
					break;
				
				default:
					break;
			}
		return array;
	}
	
	/**
	 * Adjusts reference counts for ids and, when bit 1 of mode is set, frees unreferenced images
	 * and decodes missing referenced ones. Bit 0 selects increment (set) or decrement (clear):
	 * mode 0 decrements, 1 increments, 2 decrements and purges, 3 increments and loads.
	 */
	private void updateImageUse(short[] ids, int mode)
	{
		int i = 0, k = 0;
		if(ids != null)
			for(i = 0; i < ids.length; ++i)
			{
				// Ids outside 0 to images.length - 1 are skipped, so they never touch a count.
				if(((k = ids[i]) < 0) || (k >= images.length))
					continue;
				
				if((mode & 1) != 0)
					++imageUseCounts[k];
				else
					--imageUseCounts[k];
			}
		
		if((mode & 0x02) != 0)
		{
			// i now counts images that are referenced but not yet decoded.
			i = 0;
			for(k = 0; k < imageUseCounts.length; ++k)
				if(imageUseCounts[k] <= 0)
					images[k] = null;
				else if(images[k] == null)
					++i;
			
			if(i > 0)
			{
				// In states above 1 progress restarts at 0, so paint keeps the normal screen until
				// the first image arrives; loads in states 0 and 1 show no bar.
				if(state > 1)
					fadeStep = 0;
				
				int loaded = 0;
				DataInputStream in = null;
				try
				{
					in = new DataInputStream(this.getClass()
							.getResourceAsStream(imageResourcePath));
					// Images are visited in id order, so the stream only moves forward. A wanted
					// image is read as a short length plus data; an unwanted one is skipped by the
					// gap to the next offset. This keeps alignment only if each record spans
					// exactly that gap.
					in.skipBytes(sectionOffsets[3][0]);
					for(k = 0; k < imageUseCounts.length; ++k)
					{
						if((imageUseCounts[k] > 0) && (images[k] == null))
						{
							short length = in.readShort();
							byte[] data = new byte[length];
							in.read(data);
							
							images[k] = Image.createImage(data, 0, length);
							
							++loaded;
							if(state > 1)
							{
								// Progress runs from 10 to 100. With three images to load it goes
								// 40, 70, 100, and paint picks bar frames 40 >> 4 = 2, then 4,
								// then 6.
								fadeStep = (byte) (10 + loaded * 90 / i);
								// Paints synchronously because this runs on the game thread, which
								// otherwise repaints only at the end of the tick.
								refreshScreen();
							}
						} else if((k + 1) < imageUseCounts.length)
							in.skipBytes(sectionOffsets[3][k + 1]
									- sectionOffsets[3][k]);
					}
					
					// Any non-negative value becomes -1, so paint returns to the state's own
					// screen.
					if(fadeStep >= 0)
						fadeStep = -1;
					
					in.close();
				} catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Drops the set's image references with the given mode and empties the vector, so drawFrames
	 * on it draws nothing until it is loaded again. Mode 2 also frees images that lose their last
	 * reference; mode 0 leaves that to a later pass.
	 */
	final void releaseFrames(Vector frameSet, int mode)
	{
		if(frameSet.size() > 0)
			updateImageUse((short[]) frameSet.elementAt(0), mode);
		
		frameSet.removeAllElements();
	}
	
	/**
	 * Fills frameSet with UI set index and counts its images. false uses mode 1, count only; true
	 * uses mode 3, which also runs the decode pass. Screens load several sets with false and the
	 * last with true, so everything decodes in one pass. Always returns true.
	 */
	final boolean loadFrames(int index, Vector frameSet, boolean loadImages)
	{
		// Releasing with mode 0 first means loading a set into the same vector again does not
		// count its images twice, and images it shares are not freed in between.
		releaseFrames(frameSet, 0);
		short[] imageIds = null, frames = null;
		DataInputStream in = null;
		
		try
		{
			in = new DataInputStream(this.getClass()
					.getResourceAsStream(uiResourcePath));
			// Jumps to the set's offset from section 4.
			in.skip(sectionOffsets[4][index]);
			
			imageIds = (short[]) readArray(in, 0, 2);
			frames = (short[]) readArray(in, 0, 2);
			
			frameSet.addElement(imageIds);
			frameSet.addElement(frames);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			in.close();
			
			updateImageUse(imageIds, loadImages ? 3 : 1);
		} catch(Exception e)
		{
		}
		
		return true;
	}
	
	/**
	 * Fills vector from the data-set file. Element 0 is a String[] of dataSetCount names and
	 * element 1 the matching int[], followed by setCount pairs of String[stringCount] and
	 * int[intCount]. A dataSetCount of 0 makes readArray read a length prefix instead. Always
	 * returns true; read errors are caught.
	 */
	private boolean loadDataSet(int index, Vector vector)
	{
		vector.removeAllElements();
		
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(this.getClass()
					.getResourceAsStream(dataSetResourcePath));
			in.skip(sectionOffsets[1][0]);
			
			short dataSetCount = in.readShort();
			short setCount = in.readShort();
			
			String[] dataSetStrings = (String[]) readArray(in,
					dataSetCount, 0);
			int[] dataSetInts = (int[]) readArray(in, dataSetCount, 1);
			vector.addElement(dataSetStrings);
			vector.addElement(dataSetInts);
			
			short stringCount = in.readShort();
			short intCount = in.readShort();
			for(int i = 0; i < setCount; ++i)
			{
				String[] strings = new String[stringCount];
				for(int n = 0; n < stringCount; ++n)
					strings[n] = in.readUTF();
				vector.addElement(strings);
				
				int[] ints = new int[intCount];
				for(int n = 0; n < intCount; ++n)
					ints[n] = in.readInt();
				vector.addElement(ints);
			}
			
		} catch(Exception e)
		{
		}
		try
		{
			in.close();
			
		} catch(Exception e)
		{
		}
		return true;
	}
	
	/**
	 * Draws frame frameIndex of frames at (x, y). The index wraps modulo the frame count, so a
	 * rising tick counter loops an animation. part < 0 draws every op of the frame; otherwise only
	 * op number part is drawn, which is how one piece of a sheet (a button, a label, a digit) is
	 * chosen.
	 */
	final void drawSprite(Graphics g, short[] frames, int x, int y,
			int frameIndex, int part, short[] clip)
	{
		// Example: frameIndex 25 with 4 frames draws frame 1.
		int op = frameIndex % frames.length;
		int[] ops = drawOps[frames[op]];
		
		for(int i = 0; i < ops.length; ++i)
		{
			if((part < 0) || (i == part))
			{
				// Top bits 11 mark a nested frame: bits 20 to 29 index spriteLookup, and bits 10
				// to 19 and 0 to 9 are dx and dy with a 512 bias. Top bits 10 draw nothing.
				if((ops[i] >> 31) != 0)
				{
					if((ops[i] >> 30) == -1)
					{
						int dx, dy, frame, ref, set;
						
						ref = (ops[i] >> 20) & 0x03FF;
						
						// Example: a dx field of 528 gives +16 and one of 500 gives -12.
						dx = ((ops[i] >> 10) & 0x03FF) - 512;
						dy = (ops[i] & 0x03FF) - 512;
						
						set = (spriteLookup[ref] >> 8) & 0x00FF;
						frame = spriteLookup[ref] & 0x00FF;
						
						// A nested set is loaded with its images on first use and stays in
						// frameLists from then on.
						if(frameLists[set].size() <= 0)
							loadFrames(set, frameLists[set], true);
						
						drawFrames(g, frameLists[set], x + dx, y + dy, frame,
								-1);
					}
				} else
				{
					int dx, dy, srcIndex;
					short[] bounds = null;
					
					// Top bit clear: bits 20 to 30 select a piece in spriteTable, and dx and dy
					// use the same 512 bias.
					srcIndex = (ops[i] >> 20) & 0x07FF;
					
					dx = ((ops[i] >> 10) & 0x03FF) - 512;
					dy = (ops[i] & 0x03FF) - 512;
					
					// offsetX and offsetY locate the piece inside its source image; both are
					// stored with a 2048 bias, so a stored 2048 means 0.
					int entry = srcIndex << 1;
					Image src = images[spriteTable[entry] >>> 24];
					int offsetX = ((spriteTable[entry] >> 12) & 0xFFF) - 2048;
					int offsetY = (spriteTable[entry] & 0xFFF) - 2048;
					int transformValue = spriteTable[entry + 1] >>> 24;
					int width = (spriteTable[entry + 1] >> 12) & 0xFFF;
					int height = spriteTable[entry + 1] & 0xFFF;
					
					// A piece whose image was purged or never decoded is skipped.
					if(src != null)
					{
						//quarter turns swap width and height
						if((transformValue == 1) || (transformValue == 3))
						{
							int j = width;
							width = height;
							height = j;
						}
						
						// Pieces are centred on (x + dx, y + dy): a 40 x 20 piece at (100, 50) has
						// its top-left corner at (80, 40).
						int left = x + dx - (width >> 1);
						int top = y + dy - (height >> 1);
						int clipLeft = left, clipTop = top;
						int clipRight = width + clipLeft, clipBottom = height + clipTop;
						
						if(bounds != null)
						{
							if(clipLeft < bounds[0])
								clipLeft = bounds[0];
							if(clipTop < bounds[1])
								clipTop = bounds[1];
							if(clipRight > bounds[2])
								clipRight = bounds[2];
							if(clipBottom > bounds[3])
								clipBottom = bounds[3];
						}
						// Nothing is drawn when the clipped rectangle is empty or lies wholly off
						// screen.
						if((clipRight > clipLeft) && (clipBottom > clipTop)
								&& (clipLeft < screenWidth)
								&& (clipTop < screenHeight) && (clipRight > 0)
								&& (clipBottom > 0))
						{
							// The clip limits output to the piece's rectangle; the whole source
							// image is drawn shifted so the piece lands inside it.
							g.setClip(clipLeft, clipTop, clipRight - clipLeft,
									clipBottom - clipTop);
							
							// DirectGraphics is fetched only for transforms 1 to 5.
							DirectGraphics directGraphics = (transformValue == 0) ? null
									: DirectUtils.getDirectGraphics(g);
							
							// Transforms 1 to 3 rotate by 90, 180 and 270 degrees, and 4 and 5
							// pass the DirectGraphics horizontal and vertical flip flags. Each
							// case moves the image origin so the transformed piece still fills the
							// clip.
							switch(transformValue)
							{
								case 0:
									g.drawImage(src, left - offsetX, top
											- offsetY, Graphics.TOP | Graphics.LEFT);
									break;
								
								case 1:
									directGraphics.drawImage(src, left
											- offsetY, top
											- (src.getWidth() - offsetX - height),
											Graphics.TOP | Graphics.LEFT, 90);
									break;
								
								case 2:
									directGraphics.drawImage(src, left
											- (src.getWidth() - offsetX - width),
											top
													- (src.getHeight()
															- offsetY - height),
											Graphics.TOP | Graphics.LEFT, 180);
									break;
								
								case 3:
									directGraphics.drawImage(src, left
											- (src.getHeight() - offsetY - width),
											top - offsetX, Graphics.TOP | Graphics.LEFT, 270);
									break;
								
								case 4:
									directGraphics.drawImage(src, left
											- (src.getWidth() - offsetX - width),
											top - offsetY, Graphics.TOP | Graphics.LEFT, 8192);
									break;
								
								case 5:
									directGraphics.drawImage(src, left
											- offsetX, top
											- (src.getHeight() - offsetY - height),
											Graphics.TOP | Graphics.LEFT, 16384);
									break;
								
								default:
									break;
							}
							
							// Restores the full-screen clip after each piece, which also replaces
							// any clip a caller had set.
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Draws from a loaded frame set, whose element 1 is the frame list. A set with fewer than two
	 * elements, released or failed, draws nothing.
	 */
	final void drawFrames(Graphics g, Vector frameSet, int x, int y, int frameIndex,
			int part)
	{
		if(frameSet.size() < 2)
			return;
		else
			drawSprite(g, (short[]) frameSet.elementAt(1), x, y, frameIndex, part, null);
	}
	
	/**
	 * repaint followed by serviceRepaints blocks until paint has run, so the screen shows the
	 * state as it is at that moment.
	 */
	private void refreshScreen()
	{
		super.repaint();
		super.serviceRepaints();
	}
	
	/**
	 * An interruption just ends the sleep early.
	 */
	private static void sleepMillis(int millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch(Exception e)
		{
		}
	}
	
	/**
	 * Splits s at newlines. The search stops when a newline sits at position 0 of the remaining
	 * text, so "a\n\nb" yields "a" and "\nb" rather than an empty line. Text with no newline
	 * yields one element.
	 */
	static String[] splitLines(String s)
	{
		Vector vector = new Vector();
		
		int index;
		
		while((index = s.indexOf('\n')) > 0)
		{
			vector.addElement(s.substring(0, index));
			s = s.substring(index + 1);
		}
		
		vector.addElement(s);
		
		String[] newLines = new String[vector.size()];
		
		for(int i = 0; i < vector.size(); ++i)
			newLines[i] = (String) vector.elementAt(i);
		
		vector.removeAllElements();
		
		return newLines;
	}
	
	/**
	 * Wraps characters greedily. Each character is appended while the measured width stays within
	 * maxWidth, and the first one that overflows starts the next line. A newline forces a break
	 * and can produce empty lines. A trailing partial line is kept, and an empty input gives no
	 * lines.
	 */
	final String[] wrapText(String s, int maxWidth)
	{
		Vector vector = new Vector();
		int length = s.length();
		
		String line = "";
		
		for(int i = 0; i < length; i++)
			if(s.charAt(i) == '\n')
			{
				vector.addElement(line);
				line = "";
			} else
			{
				String longer = line.concat(String.valueOf(s.charAt(i)));
				// Example: with 10-pixel characters and maxWidth 100, the eleventh character
				// starts a new line.
				if(font.stringWidth(longer) > maxWidth)
				{
					vector.addElement(line);
					line = String.valueOf(s.charAt(i));
				} else
					line = longer;
			}
		
		if(line.length() > 0)
			vector.addElement(line);
		
		String[] newLines = new String[vector.size()];
		
		for(int i = 0; i < vector.size(); ++i)
			newLines[i] = (String) vector.elementAt(i);
		
		vector.removeAllElements();
		
		return newLines;
	}
	
	/**
	 * Draws the shadow one pixel down and right first so the text ends on top; the graphics colour
	 * is left at textColor.
	 */
	static void drawShadowText(String text, int x, int y, Graphics graphics,
			int anchor, int textColor, int shadowColor)
	{
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}
	
	/**
	 * Releases the title's images and frame sets with purging, plus the help panels but not the
	 * background. Callers invoke it after setState has loaded the next screen.
	 */
	private void unloadScreen()
	{
		titleImages = null;
		
		if(CatMID.showExtras)
			plusImage = null;
		
		releaseFrames(titleLayer, 2);
		releaseFrames(titleBackLayer, 2);
		releaseFrames(titleFrontLayer, 2);
		releaseFrames(titleButtons, 2);
		unloadMainMenu(false);
		
		System.gc();
	}
	
	/**
	 * Loads the help-page sets. With a background the hint set's load runs the decode pass.
	 * Without one, all four are count-only, and the title-button load that follows in
	 * setState(100) decodes them.
	 */
	private void loadMainMenu(boolean withBackground)
	{
		
		if(withBackground)
			loadFrames(5, backgroundLayer, false);
		loadFrames(22, menuBackLayer, false);
		loadFrames(23, menuCursorLayer, false);
		loadFrames(24, menuTitleLayer, false);
		if(!withBackground)
			loadFrames(25, menuHintLayer, false);
		else
			loadFrames(25, menuHintLayer, true);
		// Both texts are wrapped to the 100-pixel-wide text window that drawMenu clips to.
		menuLines = wrapText(textTable[3], 100);
		dataLines = wrapText(textTable[6], 100);
	}
	
	/**
	 * Releases the help sets with purging; the background goes too only when it was loaded with
	 * them.
	 */
	private void unloadMainMenu(boolean withBackground)
	{
		if(withBackground)
			releaseFrames(backgroundLayer, 2);
		
		releaseFrames(menuBackLayer, 2);
		releaseFrames(menuCursorLayer, 2);
		releaseFrames(menuTitleLayer, 2);
		releaseFrames(menuHintLayer, 2);
		
		System.gc();
	}
	
	/**
	 * Sets for the two-option screens (states 9 and 14); the button set loads last, with images.
	 */
	private void loadGameImages()
	{
		loadFrames(5, backgroundLayer, false);
		loadFrames(35, selectBackLayer, false);
		loadFrames(6, selectLeftLayer, false);
		loadFrames(7, selectRightLayer, false);
		loadFrames(9, bottomBarLayer, false);
		loadFrames(34, buttonLayer, true);
	}
	
	/**
	 * Frees the option panels. The bottom bar, background and buttons are kept when false because
	 * the seat board (state 8) also uses them.
	 */
	private void unloadGameImages(boolean withBackground)
	{
		releaseFrames(selectBackLayer, 2);
		releaseFrames(selectLeftLayer, 2);
		releaseFrames(selectRightLayer, 2);
		
		if(withBackground)
		{
			releaseFrames(bottomBarLayer, 2);
			releaseFrames(backgroundLayer, 2);
			releaseFrames(buttonLayer, 2);
		}
		
		System.gc();
	}
	
	/**
	 * Frees seat-board sets: the board when withBoard, and the shared bar, background and buttons
	 * when withBackground. Moving to state 15 keeps all of these, since that screen draws them.
	 */
	private void releaseSelectImages(boolean withBackground, boolean withBoard)
	{
		if(withBoard)
			releaseFrames(boardLayer, 2);
		
		if(withBackground)
		{
			releaseFrames(bottomBarLayer, 2);
			releaseFrames(backgroundLayer, 2);
			releaseFrames(buttonLayer, 2);
		}
		
		System.gc();
	}
	
	/**
	 * Frees the character-detail sets loaded by setState(10).
	 */
	private void unloadBoardImages()
	{
		releaseFrames(boardLayer, 2);
		releaseFrames(gameBackLayer, 2);
		releaseFrames(tokenLayer, 2);
		releaseFrames(highlightLayer, 2);
		releaseFrames(slotLayer, 2);
		
		System.gc();
	}
	
	/**
	 * Frees the token screen's sets; true also frees the shared bar, buttons, board and
	 * background.
	 */
	private void unloadTokenImages(boolean withBackground)
	{
		if(withBackground)
		{
			releaseFrames(bottomBarLayer, 2);
			releaseFrames(buttonLayer, 2);
			releaseFrames(boardLayer, 2);
			releaseFrames(backgroundLayer, 2);
		}
		releaseFrames(tokenLayer, 2);
		releaseFrames(slotLayer, 2);
		
		System.gc();
	}
	
	private void unloadCharacterImages()
	{
		releaseFrames(characterLayer, 2);
		releaseFrames(characterBackLayer, 2);
		releaseFrames(backgroundLayer, 2);
		releaseFrames(bottomBarLayer, 2);
		releaseFrames(buttonLayer, 2);
		
		System.gc();
	}
	
	private void unloadAboutImages()
	{
		releaseFrames(gameBackLayer, 2);
		releaseFrames(aboutLayer, 2);
		releaseFrames(aboutTextLayer, 2);
		
		System.gc();
	}
	
	/**
	 * Records the state being left, switches to the new one and loads its frame sets, resetting
	 * selection and its upper bound selectionMax. Callers release the old screen's sets after this
	 * call, so images both screens use gain the new references before the old ones drop and are
	 * never purged and decoded again.
	 */
	public final void setState(byte newState)
	{
		previousState = state;
		state = newState;
		switch(newState)
		{
			case 9:
				loadGameImages();
				selection = 0;
				selectionMax = 1;
				break;
			
			case 10:
				loadFrames(28, boardLayer, false);
				loadFrames(11, gameBackLayer, false);
				loadFrames(26, tokenLayer, false);
				loadFrames(29, highlightLayer, false);
				loadFrames(30, slotLayer, true);
				// loadGame runs once with mode 1 and once with mode 0, then the caller's mode is
				// restored.
				byte savedMode = CardGame.mode;
				CardGame.mode = 1;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = 0;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = savedMode;
				selection = 0;
				selectionMax = 2;
				break;
			
			case 12:
				loadFrames(11, gameBackLayer, false);
				loadFrames(12, aboutLayer, false);
				loadFrames(13, aboutTextLayer, true);
				menuMode = 1;
				selection = 0;
				selectionMax = 4;
				break;
			
			case 7:
				loadFrames(15, numberLayer, false);
				loadFrames(10, scoreLayer, false);
				loadFrames(5, backgroundLayer, false);
				// The last set loads with images, decoding all four sets in one pass.
				loadFrames(4, levelBannerLayer, true);
				break;
			
			case 15:
				savedMode = CardGame.mode;
				CardGame.mode = 1;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = 0;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = savedMode;
				loadFrames(9, bottomBarLayer, false);
				loadFrames(34, buttonLayer, false);
				loadFrames(28, boardLayer, false);
				loadFrames(5, backgroundLayer, false);
				loadFrames(26, tokenLayer, false);
				loadFrames(30, slotLayer, true);
				break;
			
			case 14:
				loadGameImages();
				selection = 0;
				selectionMax = 1;
				break;
			
			case 8:
				loadFrames(28, boardLayer, false);
				loadFrames(9, bottomBarLayer, false);
				loadFrames(5, backgroundLayer, false);
				loadFrames(34, buttonLayer, true);
				selection = 0;
				selectionMax = 7;
				break;
			
			// The help and about texts are prepared here too, because states 3 and 5 draw over the
			// title without reloading it.
			case 100:
				loadMainMenu(false);
				try
				{
					titleImages = new Image[2];
					titleImages[0] = Image.createImage("/title1.png");
					titleImages[1] = Image.createImage("/title2.png");
					
					if(CatMID.showExtras)
						plusImage = Image.createImage("/gplus.png");
				} catch(IOException e)
				{
					e.printStackTrace();
				}
				
				loadFrames(0, titleLayer, false);
				loadFrames(19, titleBackLayer, false);
				loadFrames(20, titleFrontLayer, false);
				loadFrames(21, titleButtons, true);
				
				aboutLines = wrapText(textTable[2], 100);
				menuMode = 0;
				selection = 0;
				// The extra entry raises selectionMax to 8; see the down and up handling in run.
				if(CatMID.showExtras)
					selectionMax = 8;
				else
					selectionMax = 7;
				
				break;
			
			case 13:
				break;
			
			case 2:
				loadFrames(3, characterLayer, false);
				loadFrames(27, characterBackLayer, false);
				loadFrames(5, backgroundLayer, false);
				loadFrames(9, bottomBarLayer, false);
				loadFrames(34, buttonLayer, true);
				// optionTexts gets one entry per line of textTable[7]; tipLines starts from the
				// first entry.
				optionTexts = splitLines(textTable[7]);
				tipLines = wrapText(optionTexts[0], 210);
				
				gameLogic.cardGame.loadGame(false);
				selection = 0;
				selectionMax = 7;
				break;
			
			case 11:
				loadFrames(39, confirmLayer, false);
				loadFrames(40, confirmIconLayer, true);
				break;
			
			case 3:
				selection = 0;
				selectionMax = 1;
				break;
			
			case 5:
				break;
			
			case 4:
				break;
			
			// The exit images come straight from files, not frame sets; this case then falls
			// through to the empty case 101.
			case 6:
				
				try
				{
					exitImage = Image.createImage("/logo/exit.png");
					lastImage = Image.createImage("/logo/last.png");
				} catch(IOException e)
				{
					e.printStackTrace();
				}
				
			case 101:
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Runs the logo countdown at 500 ms per step, then the main loop. Each tick polls a key,
	 * handles it for the current state, sleeps out the rest of 50 ms and repaints. Any exception
	 * ends the loop.
	 */
	public final void run()
	{
		
		// Example: two logos start the counter at 11. Paint shows logo 0 while it is 10 to 6 and
		// logo 1 while it is 5 to 1, then state 1 begins.
		while(frameCounter > 0)
		{
			--frameCounter;
			
			if(frameCounter <= 0)
			{
				// The logos are dropped and state 1 does the resource setup on the first loop
				// tick.
				state = 1;
				logoLayers.removeAllElements();
				logoLayers = null;
			}
			
			sleepMillis(500);
			refreshScreen();
		}
		
		try
		{
			long frameStart = System.currentTimeMillis();
			
			while(!quitRequested)
			{
				
				int key = -1;
				long now = 0;
				
				switch(state)
				{
					
					// One-time setup: creates GameLogic with the map count and loads the shared
					// dialog, soft-key and loading-bar sets count-only. The title set's load then
					// decodes them all in one pass.
					case 1:
						gameLogic = new GameLogic(this,
								sectionOffsets[5] == null ? 0
										: sectionOffsets[5].length);
						
						loadFrames(16, dialogFrame, false);
						loadFrames(17, softKeyLayer, false);
						loadFrames(31, dialogButtons, false);
						loadFrames(32, loadingBarLayer, false);
						loadFrames(33, loadingBackLayer, false);
						
						loadFrames(0, titleLayer, true);
						setState((byte) 13);
						break;
					
					case 13:
						
						key = pollKey();
						
						// Only the right soft key leaves the intro, and it is pressed
						// automatically once skipTimer reaches 34.
						if(skipTimer == 34)
							key = -7;
						
						switch(key)
						{
							case -7:
								
								if(soundOn)
									soundPlayer.play(0, 2);
								
								// setState(100) loads the title before the intro set is released.
								setState((byte) 100);
								releaseFrames(skipLayer, 2);
								System.gc();
								break;
						}
						
						// skipTimer rises on every third tick, so reaching 34 takes about 102
						// ticks, roughly five seconds.
						if((frameCounter % 3) == 0)
							++skipTimer;
						
						// Clearing the keys after every tick means a held key acts only once on
						// these screens.
						resetKeys();
						break;
					
					case 100:
						
						key = pollKey();
						
						switch(key)
						{
							
							case KEY_NUM5:
							case -5:
								
								// Entries 0 to 3 leave the title and unload it. Entries 4 to 7
								// keep the title sets, which states 3, 4 and 5 draw on and which
								// state 6 returns to.
								switch(selection)
								{
									// 0 continues a saved game through state 14; 1 and 2 set
									// CardGame.game before the mode screen.
									case 0:
										setState((byte) 14);
										unloadScreen();
										break;
									
									case 1:
										CardGame.game = 0;
										setState((byte) 9);
										unloadScreen();
										break;
									
									case 2:
										CardGame.game = 1;
										setState((byte) 9);
										unloadScreen();
										break;
									
									case 3:
										setState((byte) 2);
										unloadScreen();
										break;
									
									case 4:
										setState((byte) 4);
										break;
									
									case 5:
										setState((byte) 3);
										break;
									
									case 6:
										setState((byte) 5);
										break;
									
									case 7:
										setState((byte) 6);
										break;
									
									case 8:
										
										// The extra entry starts LinkOpenTask on its own thread
										// and pauses this one for 100 ms.
										if(CatMID.showExtras)
										{
											new Thread(new LinkOpenTask(this))
													.start();
											try
											{
												Thread.sleep(100);
												
											} catch(InterruptedException e)
											{
												e.printStackTrace();
											}
										} else
										{
											quitRequested = true;
											
											CatMID.exitApp();
										}
										
										break;
								}
								
								break;
							
							case KEY_NUM8:
							case -2:
								
								// With extras the down order is 0, 1, 2, 3, 4, 8, 5, 6, 7 and back
								// to 0: leaving 4 jumps to 8, leaving 8 goes to 5, and leaving 7
								// wraps to 0. Without extras it wraps through 0 to 7.
								selection += 1;
								
								if(CatMID.showExtras)
								{
									if(selection == 5)
										selection = selectionMax;
									else if(selection == selectionMax + 1)
										selection = 5;
									else
									{
										if(selection == selectionMax)
											selection = 0;
									}
								} else if(selection > selectionMax)
									selection = 0;
								break;
							
							case KEY_NUM2:
							case -1:
								
								// Up walks the same order backwards: 5 goes to 8, 8 goes to 4, and
								// 0 goes to 7.
								selection -= 1;
								
								if(CatMID.showExtras)
								{
									if(selection == 4)
										selection = selectionMax;
									else if(selection == selectionMax - 1)
										selection = 4;
									else
									{
										if(selection < 0)
											selection = selectionMax - 1;
									}
								} else if(selection < 0)
									selection = selectionMax;
								break;
						}
						
						resetKeys();
						break;
					
					// Five-row menu whose row 0 returns to state 101. Arrows act only while no
					// dialog is open.
					case 12:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -6:
							case KEY_NUM5:
							case -5:
								
								if(!aboutOpen)
								{
									// Rows: 0 returns to state 101; 1 and 4 open the leave dialog;
									// 2 toggles sound; 3 opens the help page with its own
									// background.
									switch(selection)
									{
										case 0:
											setState((byte) 101);
											unloadAboutImages();
											break;
										
										case 1:
											aboutOpen = true;
											break;
										
										case 2:
											soundOn = !soundOn;
											if(soundOn)
												soundPlayer.play(0,
														gameLogic.soundIndex(2));
											else
												soundPlayer.stop();
											
											break;
										
										case 3:
											setState((byte) 3);
											loadMainMenu(true);
											unloadAboutImages();
											break;
										
										case 4:
											aboutOpen = true;
											break;
									}
								} else
								{
									// Confirming from row 1 sets CardGame.saveRequested and saves
									// before going to the title; from row 4 it goes without
									// saving. Both clear the session.
									if(selection == 1)
									{
										CardGame.saveRequested = 1;
										gameLogic.cardGame.saveGame();
										setState((byte) 100);
										unloadAboutImages();
										if(soundOn)
											soundPlayer.play(0, 2);
										gameLogic.clearSession();
										aboutOpen = false;
									} else if(selection == 4)
									{
										setState((byte) 100);
										unloadAboutImages();
										if(soundOn)
											soundPlayer.play(0, 2);
										gameLogic.clearSession();
										aboutOpen = false;
									}
								}
								break;
							
							case KEY_NUM8:
							case -2:
								
								if(!aboutOpen)
								{
									selection += 1;
									if(selection > selectionMax)
										selection = 0;
								}
								break;
							
							case KEY_NUM2:
							case -1:
								
								if(!aboutOpen)
								{
									selection -= 1;
									if(selection < 0)
										selection = selectionMax;
								}
								break;
							
							// The right soft key closes the dialog when one is open, otherwise
							// returns to state 101.
							case -7:
								
								if(!aboutOpen)
								{
									setState((byte) 101);
									unloadAboutImages();
								} else
									aboutOpen = false;
								break;
						}
						
						resetKeys();
						break;
					
					// Exit screen. The left soft key first switches to the second image, then
					// starts ExitTask. The right soft key returns to the title, or quits once the
					// second image is shown.
					case 6:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -7:
								if(!exitReady)
								{
									setState((byte) 100);
									exitImage = null;
									lastImage = null;
								} else
								{
									quitRequested = true;
									
									CatMID.exitApp();
								}
								break;
							
							case -6:
								if(!exitReady)
									exitReady = true;
								else
								{
									(new Thread(new ExitTask(this))).start();
									try
									{
										Thread.sleep(100);
										
									} catch(InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								break;
						}
						
						resetKeys();
						break;
					
					// Score screen: either soft key returns to state 101. A finished game calls
					// CardGame.endGame; otherwise the selection is cleared and the game reset.
					case 7:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -7:
							case -6:
								setState((byte) 101);
								
								if(gameLogic.cardGame.gameOver)
									CardGame.endGame();
								else
								{
									gameLogic.cardGame.clearSelection();
									gameLogic.cardGame.resetGame();
								}
								
								// These are released after setState(101), which loads nothing, so
								// their images are freed unless another set still holds them.
								releaseFrames(numberLayer, 2);
								releaseFrames(scoreLayer, 2);
								releaseFrames(backgroundLayer, 2);
								releaseFrames(levelBannerLayer, 2);
								
								System.gc();
								break;
						}
						
						resetKeys();
						break;
					
					// Character detail. Left and right cycle the three slots, and the tip shows
					// optionTexts[currentIndex * 3 + selection] when that slot's flag is set, else
					// entry 24. Example: character 2, slot 1 uses entry 7.
					case 10:
						
						key = pollKey();
						
						switch(key)
						{
							
							case KEY_NUM6:
							case -4:
								
								selection = (selection + 1);
								
								if(selection > selectionMax)
									selection = 0;
								
								if(slotState[currentIndex][selection] != 0)
									tipLines = wrapText(optionTexts[currentIndex
											* 3 + selection], 210);
								else
									tipLines = wrapText(optionTexts[24], 210);
								break;
							
							case KEY_NUM4:
							case -3:
								
								selection = (selection - 1);
								
								if(selection < 0)
									selection = selectionMax;
								
								if(slotState[currentIndex][selection] != 0)
									tipLines = wrapText(optionTexts[currentIndex
											* 3 + selection], 210);
								else
									tipLines = wrapText(optionTexts[24], 210);
								break;
							
							case -6:
								
								// The left soft key continues only when all three slot flags equal
								// 1.
								int unlocked = 0;
								for(int w = 0; w < 3; ++w)
									if(slotState[currentIndex][w] == 1)
										++unlocked;
								
								if(unlocked >= 3)
								{
									setState((byte) 11);
									
									unloadBoardImages();
								}
								
								break;
							
							case -7:
								
								setState((byte) 2);
								
								unloadBoardImages();
								
								break;
							
						}
						
						resetKeys();
						
						break;
					
					// Only the right soft key leaves; it returns to the detail screen, which
					// reloads its sets before these are freed.
					case 11:
						
						key = pollKey();
						
						switch(key)
						{
							case -7:
								
								setState((byte) 10);
								
								releaseFrames(confirmLayer, 2);
								releaseFrames(confirmIconLayer, 2);
								
								System.gc();
								
								break;
						}
						
						resetKeys();
						
						break;
					
					// Grid of eight in rows of three. Left and right step by 1, up and down by 3,
					// and each wraps to 0 past 7 or to 7 below 0, so 6 down gives 0 and 1 up gives
					// 7.
					case 2:
						
						key = pollKey();
						
						switch(key)
						{
							case -6:
							case -5:
							case KEY_NUM5:
								
								// The first slot's flag decides whether the opening tip is the
								// character's text or the locked text at entry 24.
								currentIndex = (byte) selection;
								
								if(slotState[currentIndex][0] != 0)
									tipLines = wrapText(optionTexts[currentIndex
											* 3], 210);
								else
									tipLines = wrapText(optionTexts[24], 210);
								
								setState((byte) 10);
								unloadCharacterImages();
								break;
							
							case -7:
								
								setState((byte) 100);
								unloadCharacterImages();
								break;
							
							case KEY_NUM6:
							case -4:
								
								selection = (selection + 1);
								
								if(selection > selectionMax)
									selection = 0;
								break;
							
							case KEY_NUM4:
							case -3:
								
								selection = (selection - 1);
								
								if(selection < 0)
									selection = selectionMax;
								break;
							
							case KEY_NUM8:
							case -2:
								
								selection = (selection + 3);
								
								if(selection > selectionMax)
									selection = 0;
								break;
							
							case KEY_NUM2:
							case -1:
								
								selection = (selection - 3);
								
								if(selection < 0)
									selection = selectionMax;
								break;
						}
						
						resetKeys();
						break;
					
					// Help page. Left and right switch between the two pages and reset the scroll.
					// Down scrolls while the offset is below the line count minus 2, so a 10-line
					// page stops at offset 8.
					case 3:
						
						key = pollKey();
						
						switch(key)
						{
							case -7:
								scrollOffset = 0;
								// menuMode tells where the page was opened from, which decides
								// both the return state and what is released.
								if(menuMode == 0)
									setState((byte) 100);
								else
								{
									setState((byte) 12);
									unloadMainMenu(true);
								}
								break;
							
							case KEY_NUM6:
							case -4:
								
								selection = (selection + 1);
								
								if(selection > selectionMax)
									selection = 0;
								scrollOffset = 0;
								break;
							
							case KEY_NUM4:
							case -3:
								
								selection = (selection - 1);
								
								if(selection < 0)
									selection = selectionMax;
								scrollOffset = 0;
								break;
							
							case KEY_NUM8:
							case -2:
								
								if((selection == 0) && (scrollOffset < menuLines.length - 2))
									scrollOffset += 1;
								else if((selection == 1) && (scrollOffset < dataLines.length - 2))
									scrollOffset += 1;
								
								break;
							
							case KEY_NUM2:
							case -1:
								
								if(scrollOffset > 0)
									scrollOffset -= 1;
								break;
							
						}
						
						resetKeys();
						break;
					
					// Seat board: right decrements and left increments the selection. In game 0,
					// confirm toggles the selected character into or out of sessionBytes[1..]. In
					// game 1, confirm or the left soft key picks one character and opens state 15.
					case 8:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -7:
								placedCount = 0;
								setState((byte) 9);
								
								placedSlots = new boolean[8];
								
								releaseSelectImages(false, true);
								break;
							
							case -5:
							case KEY_NUM5:
								
								if(CardGame.game == 0)
								{
									sessionBytes[0] = 0;
									if(!placedSlots[selection])
									{
										if(((CardGame.mode == 0) && (placedCount < 2))
												|| ((CardGame.mode == 1) && (placedCount < 3)))
										{
											// A new pick fills the first -1 entry, so picks keep
											// the order they were made in; removal writes -1 back
											// at the matching entry.
											for(int i = 1; i < sessionBytes.length; ++i)
												if(sessionBytes[i] == -1)
												{
													sessionBytes[i] = (byte) selection;
													break;
												}
											
											++placedCount;
											placedSlots[selection] = true;
										}
									} else
									{
										for(int i = 1; i < sessionBytes.length; ++i)
											if(sessionBytes[i] == selection)
											{
												sessionBytes[i] = -1;
												break;
											}
										
										--placedCount;
										
										placedSlots[selection] = false;
									}
								} else
								{
									
									currentIndex = (byte) selection;
									
									setState((byte) 15);
									
									releaseSelectImages(false, false);
								}
								
								break;
							
							case -6:
								
								if(CardGame.game == 0)
								{
									if(((CardGame.mode == 0) && (placedCount >= 2))
											|| ((CardGame.mode == 1) && (placedCount >= 3)))
									{
										// Picks map to seats: mode 0 takes sessionBytes[1] as the
										// current character and [2] as the third. Mode 1 takes [2]
										// as the current, [1] as the second and [3] as the third.
										if(CardGame.mode == 0)
										{
											currentIndex = sessionBytes[1];
											thirdIndex = sessionBytes[2];
										} else
										{
											currentIndex = sessionBytes[2];
											secondIndex = sessionBytes[1];
											thirdIndex = sessionBytes[3];
										}
										
										// The session starts before the state switch and before
										// the board sets are released.
										gameLogic.startSession(0);
										
										setState((byte) 101);
										
										placedCount = 0;
										
										placedSlots = new boolean[8];
										
										releaseSelectImages(true, true);
									}
								} else
								{
									
									currentIndex = (byte) selection;
									
									setState((byte) 15);
									
									releaseSelectImages(false, false);
								}
								
								break;
							
							case KEY_NUM6:
							case -4:
								
								selection -= 1;
								
								if(selection < 0)
									selection = selectionMax;
								break;
							
							case KEY_NUM4:
							case -3:
								
								selection += 1;
								
								if(selection > selectionMax)
									selection = 0;
								break;
						}
						
						resetKeys();
						break;
					
					// Sound prompt: the left soft key turns sound on and the right turns it off.
					// Both go to state 13 when extras are shown and the prompt followed state 1,
					// otherwise to the title.
					case 4:
						
						key = pollKey();
						switch(key)
						{
							case -6:
								if(CatMID.showExtras)
									if(previousState == 1)
										setState((byte) 13);
									else
										setState((byte) 100);
								else
									setState((byte) 100);
								
								// The cue plays only when sound was off, so confirming again does
								// not restart playback.
								if(!soundOn)
									soundPlayer.play(0, 2);
								soundOn = true;
								break;
							
							case -7:
								
								if(CatMID.showExtras)
									if(previousState == 1)
										setState((byte) 13);
									else
										setState((byte) 100);
								else
									setState((byte) 100);
								
								if(soundOn)
									soundPlayer.stop();
								soundOn = false;
								break;
						}
						
						resetKeys();
						
						break;
					
					// Continue screen: the chosen mode sizes sessionBytes (3 entries for mode 0, 4
					// for mode 1, all -1) and allocates the hands array, then the mode's record
					// store is checked for a save.
					case 14:
						
						key = pollKey();
						
						switch(key)
						{
							case -6:
							case -5:
							case KEY_NUM5:
								
								CardGame.mode = (byte) selection;
								
								switch(CardGame.mode)
								{
									case 0:
										sessionBytes = new byte[3];
										for(int i = 0; i < sessionBytes.length; ++i)
											sessionBytes[i] = -1;
										gameLogic.cardGame.hands = new byte[3][20];
										break;
									
									case 1:
										sessionBytes = new byte[4];
										for(int i = 0; i < sessionBytes.length; ++i)
											sessionBytes[i] = -1;
										gameLogic.cardGame.hands = new byte[4][33];
										break;
								}
								
								if(!noSaveDialog)
								{
									boolean hasSave = false;
									RecordStore store = null;
									
									switch(CardGame.mode)
									{
										case 0:
											// openRecordStore with true creates the store when it
											// is absent, so a first run finds zero records and
											// gets the no-save prompt.
											if((store = RecordStore.openRecordStore(
													"ttgame3", true))
													.getNumRecords() != 0)
												hasSave = true;
											break;
										
										case 1:
											if((store = RecordStore.openRecordStore(
													"ttgame4", true))
													.getNumRecords() != 0)
												hasSave = true;
											break;
									}
									
									if(store != null)
										store.closeRecordStore();
									
									// With a save the session starts, loadGame(true) restores it
									// and the option panels are freed.
									if(hasSave)
									{
										
										gameLogic.startSession(0);
										
										setState((byte) 101);
										
										gameLogic.cardGame.loadGame(true);
										
										unloadGameImages(false);
									} else
										noSaveDialog = true;
								} else
								{
									// Answering the prompt starts a new game 0 on the seat board.
									CardGame.game = 0;
									noSaveDialog = false;
									setState((byte) 8);
									unloadGameImages(false);
								}
								
								break;
							
							case -7:
								
								if(!noSaveDialog)
								{
									setState((byte) 100);
									unloadGameImages(true);
								} else
									noSaveDialog = false;
								break;
							
							// With only two entries (selectionMax 1), either arrow just toggles
							// between them.
							case -4:
							case KEY_NUM6:
								
								if(!noSaveDialog)
								{
									selection -= 1;
									
									if(selection < 0)
										selection = selectionMax;
								}
								
								break;
							
							
							case -3:
							case KEY_NUM4:
								if(!noSaveDialog)
								{
									selection += 1;
									
									if(selection > selectionMax)
										selection = 0;
								}
								break;
						}
						
						resetKeys();
						break;
					
					// Mode screen for a new game: the same sizing as state 14, then straight to
					// the seat board.
					case 9:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -7:
								
								setState((byte) 100);
								unloadGameImages(true);
								break;
							
							case -6:
							case KEY_NUM5:
							case -5:
								
								CardGame.mode = (byte) selection;
								
								switch(CardGame.mode)
								{
									case 0:
										sessionBytes = new byte[3];
										for(int i = 0; i < sessionBytes.length; ++i)
											sessionBytes[i] = -1;
										gameLogic.cardGame.hands = new byte[3][20];
										break;
									
									case 1:
										sessionBytes = new byte[4];
										for(int i = 0; i < sessionBytes.length; ++i)
											sessionBytes[i] = -1;
										gameLogic.cardGame.hands = new byte[4][33];
										break;
								}
								
								setState((byte) 8);
								
								unloadGameImages(false);
								break;
							
							case -4:
							case KEY_NUM6:
								selection += 1;
								
								if(selection > selectionMax)
									selection = 0;
								break;
							
							case -3:
							case KEY_NUM4:
								selection -= 1;
								
								if(selection < 0)
									selection = selectionMax;
								break;
						}
						
						resetKeys();
						break;
					
					// Token screen for game 1: confirm seats the chosen character together with
					// its ring neighbours.
					case 15:
						
						key = pollKey();
						
						switch(key)
						{
							
							case -7:
								
								setState((byte) 8);
								
								unloadTokenImages(false);
								break;
							
							
							case -6:
							case -5:
							case KEY_NUM5:
								
								sessionBytes[0] = 0;
								
								switch(CardGame.mode)
								{
									// Mode 0 seats the next character (7 wraps to 0) second. Mode
									// 1 puts the next one at [1] and the previous one (0 wraps to
									// 7) at [3], so character 7 gives sessionBytes 0, 0, 7, 6.
									case 0:
										sessionBytes[1] = currentIndex;
										thirdIndex = (byte) (currentIndex + 1);
										if(thirdIndex > 7)
											thirdIndex = 0;
										sessionBytes[2] = thirdIndex;
										break;
									
									case 1:
										sessionBytes[2] = currentIndex;
										thirdIndex = (byte) (currentIndex + 1);
										if(thirdIndex > 7)
											thirdIndex = 0;
										sessionBytes[1] = thirdIndex;
										
										secondIndex = (byte) (currentIndex - 1);
										if(secondIndex < 0)
											secondIndex = 7;
										sessionBytes[3] = secondIndex;
										break;
								}
								
								gameLogic.startSession(0);
								
								setState((byte) 101);
								
								placedCount = 0;
								
								unloadTokenImages(true);
						}
						
						resetKeys();
						
						break;
					
					// About page: only scrolling and the right soft key back to the title are
					// handled.
					case 5:
						
						key = pollKey();
						
						switch(key)
						{
							
							case KEY_NUM8:
							case -2:
								
								if(scrollOffset < aboutLines.length - 2)
									scrollOffset += 1;
								break;
							
							
							case KEY_NUM2:
							case -1:
								
								if(scrollOffset > 0)
									scrollOffset -= 1;
								break;
							
							
							case -7:
								
								scrollOffset = 0;
								setState((byte) 100);
								break;
						}
						
						resetKeys();
						break;
					
					// GameLogic receives the key every tick; keys are not reset here, so pollKey's
					// hold-and-repeat timing applies.
					case 101:
						
						key = pollKey();
						
						gameLogic.onTick(key);
						break;
					
					// Pause state entered from hideNotify: only the 5 key resumes. It re-enters
					// previousState through setState, which reloads that screen's sets into the
					// same vectors.
					case 16:
						
						key = pollKey();
						
						switch(key)
						{
							case KEY_NUM5:
								if(soundOn)
								{
									if(previousState == 101)
										soundPlayer.play(0,
												gameLogic.soundIndex(2));
									else
										soundPlayer.play(0, 2);
								}
								
								if(previousState == 101)
									setState((byte) 101);
								else
									setState(previousState);
						}
						
						resetKeys();
						break;
					
					default:
						break;
				}
				
				// Tick pacing: if handling took 12 ms the thread sleeps 38, keeping about twenty
				// ticks a second; slower ticks run back to back.
				now = System.currentTimeMillis();
				if((now - frameStart) < 50)
					Thread.sleep((50 - (now - frameStart)));
				
				frameStart = System.currentTimeMillis();
				
				++frameCounter;
				refreshScreen();
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the title background, the menu column at the bottom right and the two title images.
	 * When not animated it shows a still column with button part state + 1.
	 */
	private void drawTitle(Graphics g, boolean animated)
	{
		drawFrames(g, titleLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
		
		if(animated)
		{
			drawFrames(g, titleBackLayer, screenWidth - 50, screenHeight - 40,
					frameCounter / 3, -1);
			drawFrames(g, titleButtons, screenWidth - 50, screenHeight - 40, 0,
					selection);
			
			// The extra image covers the last entry only while that entry is selected.
			if((selection == selectionMax) && CatMID.showExtras)
				g.drawImage(plusImage, screenWidth - 50, screenHeight - 40,
						Graphics.VCENTER | Graphics.HCENTER);
			
			drawFrames(g, titleFrontLayer, screenWidth - 50, screenHeight - 40,
					frameCounter >> 1, -1);
			g.drawImage(titleImages[0], (screenWidth >> 1) - 49, 5,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(titleImages[1], (screenWidth >> 1) + 48, 5,
					Graphics.TOP | Graphics.HCENTER);
		} else
		{
			drawFrames(g, titleBackLayer, screenWidth - 50, screenHeight - 40,
					0, -1);
			drawFrames(g, titleButtons, screenWidth - 50, screenHeight - 40, 0,
					state + 1);
		}
	}
	
	/**
	 * Help page: title or plain background depending on menuMode, then the page text clipped to a
	 * 100 x 100 window at (110, 92) on a 240 x 320 screen. Line i is drawn at y = 92 + (i -
	 * scrollOffset) * lineHeight, so lines scrolled off fall outside the clip.
	 */
	private void drawMenu(Graphics g)
	{
		
		if(menuMode == 0)
			drawTitle(g, true);
		else
			drawFrames(g, backgroundLayer, screenWidth >> 1, screenHeight >> 1,
					0, -1);
		
		drawFrames(g, menuBackLayer, (screenWidth >> 1) + 40,
				(screenHeight >> 1) - 20, 0, -1);
		drawFrames(g, menuCursorLayer, (screenWidth >> 1) + 40,
				(screenHeight >> 1) - 20, selection, -1);
		
		if(selection == 0)
		{
			for(int i = 0; i < menuLines.length; ++i)
			{
				// drawShadowText leaves the clip alone, and the drawFrames calls that follow set
				// their own.
				g.setClip((screenWidth >> 1) - 10, (screenHeight >> 1) - 68,
						100, 100);
				drawShadowText(menuLines[i], (screenWidth >> 1) - 10,
						(screenHeight >> 1) - 68 + i * lineHeight - scrollOffset
								* lineHeight, g, Graphics.TOP | Graphics.LEFT,
						0x64B62, 0x636363);
			}
		} else
			for(int i = 0; i < dataLines.length; ++i)
			{
				g.setClip((screenWidth >> 1) - 10, (screenHeight >> 1) - 68,
						100, 100);
				drawShadowText(dataLines[i], (screenWidth >> 1) - 10,
						(screenHeight >> 1) - 68 + i * lineHeight - scrollOffset
								* lineHeight, g, Graphics.TOP | Graphics.LEFT,
						0x64B62, 0x636363);
			}
		
		if(selection == 0)
			drawFrames(g, menuTitleLayer, (screenWidth >> 1) - 20,
					(screenHeight >> 1) - 70, frameCounter / 3, -1);
		else
			drawFrames(g, menuHintLayer, (screenWidth >> 1) + 95,
					(screenHeight >> 1) - 70, frameCounter / 3, -1);
	}
	
	/**
	 * About page over the animated title, with the cursor fixed on frame 2 and the same clipped
	 * scrolling window as the help page.
	 */
	private void drawAbout(Graphics g)
	{
		
		drawTitle(g, true);
		
		drawFrames(g, menuBackLayer, (screenWidth >> 1) + 40,
				(screenHeight >> 1) - 20, 0, -1);
		drawFrames(g, menuCursorLayer, (screenWidth >> 1) + 40,
				(screenHeight >> 1) - 20, 2, -1);
		
		for(int i = 0; i < aboutLines.length; ++i)
		{
			g.setClip((screenWidth >> 1) - 10, (screenHeight >> 1) - 68, 100,
					100);
			drawShadowText(aboutLines[i], (screenWidth >> 1) - 10,
					(screenHeight >> 1) - 68 + i * lineHeight - scrollOffset
							* lineHeight, g, Graphics.TOP | Graphics.LEFT,
					0x64B62, 0x636363);
		}
	}
	
	/**
	 * Two-option screen. The selected option animates at frameCounter >> 2 and a marker sits under
	 * it at x 60 or 180 on a 240-wide screen. caption 0 or 1 picks bottom label part 0 or 9.
	 */
	private void drawSelect(Graphics g, int caption)
	{
		drawFrames(g, backgroundLayer, screenWidth >> 1, screenHeight >> 1, 0,
				-1);
		drawFrames(g, selectLeftLayer, screenWidth >> 2,
				(screenHeight >> 1) - 40,
				selection == 0 ? frameCounter >> 2 : 0, -1);
		drawFrames(g, selectRightLayer, (screenWidth >> 1)
				+ (screenWidth >> 2), (screenHeight >> 1) - 40,
				selection == 1 ? frameCounter >> 2 : 1, -1);
		drawFrames(g, selectBackLayer, (screenWidth >> 2)
				+ (selection * (screenWidth >> 1)), (screenHeight >> 1) + 40,
				0, 0);
		drawFrames(g, buttonLayer, screenWidth >> 2, (screenHeight >> 1) + 40,
				0, 1);
		drawFrames(g, buttonLayer, (screenWidth >> 1) + (screenWidth >> 2),
				(screenHeight >> 1) + 40, 0, 2);
		drawFrames(g, bottomBarLayer, screenWidth >> 1,
				(screenHeight >> 1) + 100, frameCounter / 3, -1);
				
		if(caption == 0)
			drawFrames(g, buttonLayer, screenWidth >> 1,
					(screenHeight >> 1) + 100, 0, 0);
		else
			drawFrames(g, buttonLayer, screenWidth >> 1,
					(screenHeight >> 1) + 100, 0, 9);
		
		drawSoftKeys(g, (byte) 0, true, true);
		drawSoftKeys(g, (byte) 1, false, true);
	}
	
	/**
	 * Five rows 30 pixels apart from y 105. Labels come from aboutLayer frame 1: rows 0 and 1 use
	 * parts 0 and 1, row 2 uses part 2 or 3 for sound on or off, rows 3 and 4 use parts 4 and 5.
	 * The selected row adds frame 3 and its frame-2 label.
	 */
	private void drawSettings(Graphics g)
	{
		
		drawFrames(g, gameBackLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
		
		drawFrames(g, aboutLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
		
		for(int z = 0; z < 5; ++z)
		{
			if(selection == z)
			{
				drawFrames(g, aboutLayer, screenWidth >> 1,
						(screenHeight >> 1) - 55 + z * 30, 3, 0);
				drawFrames(g, aboutLayer, screenWidth >> 1,
						(screenHeight >> 1) - 55 + z * 30, 3, 1);
			}
			
			if(z < 2)
			{
				drawFrames(g, aboutLayer, screenWidth >> 1,
						(screenHeight >> 1) - 55 + z * 30, 1, z);
				if(selection == z)
					drawFrames(g, aboutLayer, screenWidth >> 1,
							(screenHeight >> 1) - 55 + z * 30, 2, selection);
			} else if(z == 2)
			{
				if(soundOn)
				{
					drawFrames(g, aboutLayer, screenWidth >> 1,
							(screenHeight >> 1) - 55 + z * 30, 1, z);
					if(selection == z)
						drawFrames(g, aboutLayer, screenWidth >> 1,
								(screenHeight >> 1) - 55 + z * 30, 2, selection);
				} else
				{
					drawFrames(g, aboutLayer, screenWidth >> 1,
							(screenHeight >> 1) - 55 + z * 30, 1, z + 1);
					if(selection == z)
						drawFrames(g, aboutLayer, screenWidth >> 1,
								(screenHeight >> 1) - 55 + z * 30, 2,
								selection + 1);
				}
			} else
			{
				drawFrames(g, aboutLayer, screenWidth >> 1,
						(screenHeight >> 1) - 55 + z * 30, 1, z + 1);
				if(selection == z)
					drawFrames(g, aboutLayer, screenWidth >> 1,
							(screenHeight >> 1) - 55 + z * 30, 2,
							selection + 1);
			}
		}
		
		drawFrames(g, aboutTextLayer, screenWidth >> 1, screenHeight >> 1,
				frameCounter >> 1, -1);
		
		// On a 240 x 320 screen the dialog is 120 x 80 at (60, 80).
		if(aboutOpen)
			drawDialog(g, (screenWidth >> 1) - (screenWidth >> 1) / 2,
					(screenHeight >> 1) - (screenHeight >> 1) / 2,
					screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 1)
							/ 2, 8, 0xA13FC4, (byte) 1, false, "返回主菜单？");
		
		drawSoftKeys(g, (byte) 5, true, false);
		drawSoftKeys(g, (byte) 1, false, false);
	}
	
	/**
	 * Fills a rounded box and draws a white border. Then it either wraps text to width - 10 and
	 * centres it from a quarter of the height down, or, when isLayer is true, draws three button
	 * pieces. Corner pieces 5 and 6 are drawn in both cases.
	 */
	public final void drawDialog(Graphics g, int x, int y, int width, int height,
			int radius, int backColor, byte keyCount, boolean isLayer,
			String text)
	{
		g.setColor(backColor);
		g.fillRoundRect(x, y, width, height, radius, radius);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, width, height, radius, radius);
		
		if(!isLayer)
		{
			String[] lines = wrapText(text, width - 10);
			for(int i = 0; i < lines.length; ++i)
				drawShadowText(lines[i], x + width / 2, y + height / 4
						+ i * lineHeight, g, Graphics.TOP | Graphics.HCENTER,
						0xFFFFFF, 0);
		} else
		{
			drawFrames(g, dialogButtons, x + width / 2 + 10, y + height / 4, 0, 1);
			drawFrames(g, dialogButtons, x + width / 2 - 30, y + height / 4, 0, 4);
			drawFrames(g, dialogButtons, x + width / 2 + 40, y + height / 4, 0, 3);
		}
		
		drawFrames(g, dialogButtons, x + 15, y + height - 12, 0, 5);
		
		drawFrames(g, dialogButtons, x + width - 12, y + height - 11, 0, 6);
	}
	
	/**
	 * Soft-key labels sit 12 pixels above the bottom and 20 pixels in from the chosen side;
	 * drawPanel adds the backing piece two pixels toward the centre. label is the softKeyLayer
	 * part drawn.
	 */
	public final void drawSoftKeys(Graphics g, byte label, boolean isLeft,
			boolean drawPanel)
	{
		int y, x;
		y = screenHeight - 12;
		
		if(isLeft)
		{
			x = 20;
			if(drawPanel)
				drawFrames(g, dialogFrame, x + 2, y, 0, 0);
		} else
		{
			x = screenWidth - 20;
			if(drawPanel)
				drawFrames(g, dialogFrame, x - 2, y, 0, 1);
		}
		
		drawFrames(g, softKeyLayer, x, y, 0, label);
	}
	
	/**
	 * Sets the font, then draws either the loading bar, while fadeStep > 0 during a decode pass,
	 * or the current state's screen. State 101 is drawn by GameLogic.
	 */
	protected final void paint(Graphics g)
	{
		g.setFont(font);
		
		if(fadeStep > 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Bar frames run from 0 to 6 as progress goes from 10 to 100.
			drawFrames(g, loadingBarLayer, (screenWidth >> 1) - 60,
					(screenHeight >> 1) + 10, fadeStep >> 4, -1);
			drawFrames(g, loadingBackLayer, (screenWidth >> 1) + 20,
					(screenHeight >> 1) + 25, fadeStep >> 4, -1);
			return;
		}
		
		switch(state)
		{
			case 100:
				
				drawTitle(g, true);
				
				break;
			
			case 0:
				if(logoLayers == null)
					break;
				
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				for(int i = 0; i < logoLayers.size(); ++i)
				{
					// With n logos, logo i shows while frameCounter is above 5n - 5(i + 1) and at
					// most 5n - 5i.
					if((frameCounter > (((logoLayers.size() * 5) - ((i + 1) * 5))))
							&& (frameCounter <= ((logoLayers.size() * 5) - (i * 5))))
					{
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage((Image) logoLayers.elementAt(i),
								screenWidth >> 1, screenHeight >> 1,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				
				break;
			
			case 13:
				
				drawFrames(g, skipLayer, screenWidth >> 1, screenHeight >> 1,
						skipTimer, -1);
				
				drawShadowText("跳过", screenWidth, screenHeight, g,
						Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
				
				break;
			
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.drawString("载入中请稍后", screenWidth >> 1,
						(screenHeight >> 1) - lineHeight, Graphics.TOP
								| Graphics.HCENTER);
				break;
			
			case 16:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.drawString("请按5继续", screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER);
				break;
			
			case 3:
				
				drawMenu(g);
				
				break;
			
			case 5:
				
				drawAbout(g);
				break;
			
			case 4:
				
				// Animated title when the prompt came from the title menu, the still title
				// otherwise.
				if(previousState == 100)
					drawTitle(g, true);
				else
					drawTitle(g, false);
				
				// On a 240 x 320 screen the dialog is 120 x 80 at (60, 120).
				drawDialog(g, (screenWidth >> 1) - (screenWidth >> 1) / 2,
						(screenHeight >> 1) - (screenHeight >> 1) / 4,
						screenWidth >> 1, (screenHeight >> 1)
								- (screenHeight >> 1) / 2, 8, 0xA13FC4,
						(byte) 1, false, "是否开启音乐？");
				
				break;
			
			case 6:
				
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				if(!exitReady)
					g.drawImage(exitImage, screenWidth >> 1, screenHeight >> 1,
							Graphics.VCENTER | Graphics.HCENTER);
				else
					g.drawImage(lastImage, screenWidth >> 1, screenHeight >> 1,
							Graphics.VCENTER | Graphics.HCENTER);
				
				break;
			
			case 9:
				
				drawSelect(g, 0);
				break;
			
			// Character detail: board frame, three slot boxes 41 pixels apart with the selected
			// one highlighted, slot pieces or locked piece 24, the character's board piece, a
			// level marker and five token pieces.
			case 10:
				
				drawFrames(g, gameBackLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 80,
						(screenHeight >> 1) - 40, 1, -1);
				drawFrames(g, tokenLayer, screenWidth >> 1,
						(screenHeight >> 1) - 15, 0, -1);
				drawFrames(g, tokenLayer, screenWidth >> 1,
						(screenHeight >> 1), 7, -1);
				
				for(int i = 0; i < 3; ++i)
					drawFrames(g, tokenLayer, (screenWidth >> 1) - 5 + i * 41, 
							(screenHeight >> 1) + 25, 1, 0);
				
				drawFrames(g, tokenLayer, (screenWidth >> 1) - 5 + selection
						* 41, (screenHeight >> 1) + 25, 1, 1);
						
				for(int i = 0; i < 3; ++i)
				{
					if(slotState[currentIndex][i] > 0)
						drawFrames(g, slotLayer, (screenWidth >> 1) - 5 + i
								* 41, (screenHeight >> 1) + 25, 0, (currentIndex
								* 3) + i);
					else
						drawFrames(g, slotLayer, (screenWidth >> 1) - 5 + i
								* 41, (screenHeight >> 1) + 25, 0, 24);
				}
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 80,
						(screenHeight >> 1) - 40, 0, currentIndex);
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
						(screenHeight >> 1) - 50, 3, -1);
				
				// Levels 1 to 3 draw board frames 4 to 6, level 4 also frame 6, and level 0 draws
				// no marker.
				if(slotLevel[currentIndex] > 0)
					if(slotLevel[currentIndex] == 4)
						drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
								(screenHeight >> 1) - 50, 6, -1);
					else
						drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
								(screenHeight >> 1) - 50,
								slotLevel[currentIndex] + 3, -1);
				
				
				for(int i = 0; i < 5; ++i)
					drawFrames(g, tokenLayer, (screenWidth >> 1) + 50,
							(screenHeight >> 1) - 119 + i * 27, i + 2,
							currentIndex);
				
				drawFrames(g, highlightLayer, (screenWidth >> 1) - 5
						+ selection * 41, (screenHeight >> 1) + 25, frameCounter / 3, -1);
				
				for(int i = 0; i < tipLines.length; ++i)
					drawShadowText(tipLines[i], screenWidth >> 1,
							(screenHeight >> 1) + 85 + i * lineHeight, g, Graphics.TOP
									| Graphics.HCENTER, 0xFFFFFF, 0);
				
				drawSoftKeys(g, (byte) 4, true, false);
				drawSoftKeys(g, (byte) 1, false, false);
				
				break;
			
			case 11:
				
				drawFrames(g, confirmLayer, screenWidth >> 1, screenHeight >> 1,
						0, -1);
				drawFrames(g, confirmIconLayer, screenWidth >> 1,
						screenHeight >> 1, currentIndex, -1);
				
				drawSoftKeys(g, (byte) 1, false, false);
				break;
			
			case 12:
				
				drawSettings(g);
				break;
			
			// Score table: mode 0 has three rows 50 pixels apart and mode 1 four rows 40 apart,
			// from y 140. A row shows the icon, part 10 or 11 for a non-negative or negative round
			// score, both absolute values, and a minus piece only for a negative total.
			case 7:
				
				drawFrames(g, backgroundLayer, screenWidth >> 1,
						screenHeight >> 1, 0, -1);
				
				if(gameLogic.cardGame.scores[0] > 0)
					drawFrames(g, levelBannerLayer, screenWidth >> 1, 40, 1, -1);
				else
					drawFrames(g, levelBannerLayer, screenWidth >> 1, 40, 0, -1);
				
				drawFrames(g, scoreLayer, screenWidth >> 1, screenHeight >> 1,
						frameCounter >> 1, -1);
						
				switch(CardGame.mode)
				{
					case 0:
					
						for(int z = 0; z < 3; ++z)
						{
							
							drawFrames(g, numberLayer, 50, 140 + z * 50, 1, 0);
							
							// Row 0 uses sessionBytes[0] as the icon part and later rows
							// sessionBytes[z] + 1.
							if(z == 0)
								drawFrames(g, gameLogic.playerIcons, 50, 140 + z
										* 50, 0, sessionBytes[z]);
							else
								drawFrames(g, gameLogic.playerIcons, 50, 140 + z
										* 50, 0, sessionBytes[z] + 1);
							
							if(gameLogic.cardGame.scores[z] >= 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) - 35,
										140 + z * 50, 0, 10);
							else
								drawFrames(g, numberLayer,
										(screenWidth >> 1) - 35,
										140 + z * 50, 0, 11);
							
							int score = Math.abs(gameLogic.cardGame.scores[z]);
							
							if(gameLogic.cardGame.totals[z] < 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) + 35,
										140 + z * 50, 0, 11);
							
							int total = Math.abs(gameLogic.cardGame.totals[z]);
							
							// Example: score 35 at x 70 puts 3 at 100 and 5 at 115, a step of 1 +
							// 14.
							drawNumber(g, numberLayer, String.valueOf(score),
									(screenWidth >> 1) - 50, 140 + z * 50, 1,
									14, true);
							
							drawNumber(g, numberLayer, String.valueOf(total),
									(screenWidth >> 1) + 15, 140 + z * 50, 1,
									14, true);
						}
						break;
					
					case 1:
					
						for(int z = 0; z < 4; ++z)
						{
							
							drawFrames(g, numberLayer, 50, 140 + z * 40, 1, 0);
							
							if(z == 0)
								drawFrames(g, gameLogic.playerIcons, 50, 140 + z
										* 40, 0, sessionBytes[z]);
							else
								drawFrames(g, gameLogic.playerIcons, 50, 140 + z
										* 40, 0, sessionBytes[z] + 1);
							
							if(gameLogic.cardGame.scores[z] >= 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) - 35,
										140 + z * 40, 0, 10);
							else
								drawFrames(g, numberLayer,
										(screenWidth >> 1) - 35,
										140 + z * 40, 0, 11);
							
							int score = Math.abs(gameLogic.cardGame.scores[z]);
							
							if(gameLogic.cardGame.totals[z] < 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) + 35,
										140 + z * 40, 0, 11);
							
							int total = Math.abs(gameLogic.cardGame.totals[z]);
							
							drawNumber(g, numberLayer, String.valueOf(score),
									(screenWidth >> 1) - 50, 140 + z * 40, 1,
									14, true);
							
							drawNumber(g, numberLayer, String.valueOf(total),
									(screenWidth >> 1) + 15, 140 + z * 40, 1,
									14, true);
						}
						break;
					
				}
				
				drawSoftKeys(g, (byte) 5, true, true);
				drawSoftKeys(g, (byte) 1, false, true);
				
				break;
			
			// Grid of eight: rows at y offsets -115, -36 and +43 from the centre and columns at x
			// 45, 122 and 199. Unselected cells get a frame-1 cover one pixel further left, and
			// the selected cell the frame-2 highlight.
			case 2:
				
				drawFrames(g, backgroundLayer, screenWidth >> 1,
						screenHeight >> 1, 0, -1);
				
				for(int z = 0; z < 8; ++z)
					if(z < 3)
					{
						
						drawFrames(g, characterBackLayer, (screenWidth >> 1) - 75
						+ z * 77, (screenHeight >> 1) - 115, 0, 0);
						
						drawFrames(g, characterLayer, (screenWidth >> 1) - 75
						+ z * 77, (screenHeight >> 1) - 115, 0, z);
						
						if(selection != z)
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 76 + z * 77, (screenHeight >> 1) - 115, 1, 0);
						else
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 75 + z * 77, (screenHeight >> 1) - 115, 2, -1);
					} else if((z >= 3) && (z < 6))
					{
						
						drawFrames(g, characterBackLayer, (screenWidth >> 1) - 75
						+ (z - 3) * 77, (screenHeight >> 1) - 36, 0, 0);
						
						drawFrames(g, characterLayer, (screenWidth >> 1) - 75
						+ (z - 3) * 77, (screenHeight >> 1) - 36, 0, z);
						
						if(selection != z)
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 76 + (z - 3) * 77, (screenHeight >> 1) - 36,
									1, 0);
						else
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 75 + (z - 3) * 77, (screenHeight >> 1) - 36,
									2, -1);
					} else
					{
					
						drawFrames(g, characterBackLayer, (screenWidth >> 1) - 75
						+ (z - 6) * 77, (screenHeight >> 1) + 43, 0, 0);
						
						drawFrames(g, characterLayer, (screenWidth >> 1) - 75
						+ (z - 6) * 77, (screenHeight >> 1) + 43, 0, z);
						
						if(selection != z)
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 76 + (z - 6) * 77, (screenHeight >> 1) + 43,
									1, 0);
						else
							drawFrames(g, characterBackLayer, (screenWidth >> 1)
									- 75 + (z - 6) * 77, (screenHeight >> 1) + 43,
									2, -1);
					}
					
				drawFrames(g, bottomBarLayer, screenWidth >> 1,
						(screenHeight >> 1) + 100, frameCounter / 3, -1);
				drawFrames(g, buttonLayer, screenWidth >> 1,
						(screenHeight >> 1) + 100, 0, 6);
						
				drawSoftKeys(g, (byte) 0, true, false);
				drawSoftKeys(g, (byte) 1, false, false);
				
				break;
			
			case 14:
				
				drawSelect(g, 1);
				
				// On a 240 x 320 screen the prompt is 120 x 120 at (60, 80).
				if(noSaveDialog)
					drawDialog(g, (screenWidth >> 1) - (screenWidth >> 1) / 2,
							(screenHeight >> 1) - (screenHeight >> 1) / 2,
							screenWidth >> 1, (screenHeight >> 1)
									- (screenHeight >> 1) / 4, 8, 0xA13FC4,
							(byte) 1, false, "无存档，是否" + "\n" + "开始新游戏？");
				break;
			
			// Seat ring drawn back to front: pair 4 at the top first, then pairs 3, 2, 1 and 5, 6,
			// 7, and the centre pair 0 last with the selected character. The character at pair t
			// is (selection + t) mod 8, so with selection 6 the top shows 2 and pair 3 shows 1.
			case 8:
				
				drawFrames(g, backgroundLayer, screenWidth >> 1,
						screenHeight >> 1, 0, -1);
						
				int slot = 0;
				
				if((slot = selection + 4) > 7)
					slot -= 8;
				
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						1, -1);
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						0, slot);
						
				// Frame 7 marks a character already picked; frame 8 is drawn over every ring seat.
				if(placedSlots[slot])
					drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
							7, -1);
							
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						8, -1);
						
				for(int t = 3; t >= 1; --t)
				{
					
					if((slot = selection + t) > 7)
						slot -= 8;
				
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 1, -1);
							
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 0, slot);
							
					if(placedSlots[slot])
						drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 7, -1);
					
					drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 8, -1);
				}
				
				for(int t = 5; t < 8; ++t)
				{
					
					if((slot = selection + t) > 7)
						slot -= 8;
				
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 1, -1);
							
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 0, slot);
							
					if(placedSlots[slot])
						drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 7, -1);
					
					drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 8, -1);
				}
				
				drawFrames(g, boardLayer, boardSlotPositions[0], boardSlotPositions[1],
						1, -1);
				drawFrames(g, boardLayer, boardSlotPositions[0], boardSlotPositions[1],
						0, selection);
				
				drawFrames(g, boardLayer, screenWidth >> 1, screenHeight >> 1, 2, -1);
				
				drawFrames(g, bottomBarLayer, screenWidth >> 1,
						(screenHeight >> 1) + 100, frameCounter / 3, -1);
				
				if(CardGame.game == 0)
				{
					drawFrames(g, buttonLayer, screenWidth >> 1,
							(screenHeight >> 1) + 100, 0, CardGame.mode + 3);
							
					// The left soft key appears only once enough seats are picked, matching the
					// check run makes.
					if(((CardGame.mode == 0) && (placedCount >= 2))
							|| ((CardGame.mode == 1) && (placedCount >= 3)))
						drawSoftKeys(g, (byte) 5, true, true);
				} else
				{
					drawFrames(g, buttonLayer, screenWidth >> 1,
							(screenHeight >> 1) + 100, 0, 8);
					drawSoftKeys(g, (byte) 0, true, true);
				}
				
				drawSoftKeys(g, (byte) 1, false, true);
				break;
			
			// Token screen: the detail layout without the slot cursor or tip text, and with the
			// game-1 button label.
			case 15:
				
				drawFrames(g, backgroundLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 80,
						(screenHeight >> 1) - 40, 1, -1);
						
				drawFrames(g, tokenLayer, screenWidth >> 1,
						(screenHeight >> 1) - 15, 0, -1);
				
				drawFrames(g, bottomBarLayer, screenWidth >> 1,
						(screenHeight >> 1) + 100, frameCounter / 3, -1);
						
				drawFrames(g, buttonLayer, screenWidth >> 1,
						(screenHeight >> 1) + 100, 0, 7);
				
				for(int i = 0; i < 3; ++i)
					drawFrames(g, tokenLayer, (screenWidth >> 1) - 5
							+ i * 41, (screenHeight >> 1) + 25, 1, 0);
				
				for(int i = 0; i < 3; ++i)
				{
					if(slotState[currentIndex][i] > 0)
						drawFrames(g, slotLayer, (screenWidth >> 1) - 5 + i
								* 41, (screenHeight >> 1) + 25, 0, (currentIndex
								* 3) + i);
					else
						drawFrames(g, slotLayer, (screenWidth >> 1) - 5 + i
								* 41, (screenHeight >> 1) + 25, 0, 24);
				}
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 80,
						(screenHeight >> 1) - 40, 0, currentIndex);
				
				drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
						(screenHeight >> 1) - 50, 3, -1);
						
				if(slotLevel[currentIndex] > 0)
					if(slotLevel[currentIndex] == 4)
						drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
								(screenHeight >> 1) - 50, 6, -1);
					else
						drawFrames(g, boardLayer, (screenWidth >> 1) - 85,
								(screenHeight >> 1) - 50,
								slotLevel[currentIndex] + 3, -1);
							
				for(int i = 0; i < 5; ++i)
					drawFrames(g, tokenLayer, (screenWidth >> 1) + 50,
							(screenHeight >> 1) - 119 + i * 27, i + 2,
							currentIndex);
				
				drawSoftKeys(g, (byte) 0, true, false);
				drawSoftKeys(g, (byte) 1, false, false);
				
				break;
			
			case 101:
				
				gameLogic.render(g);
				break;
			
		}
	}
	
	/**
	 * Clears every key field so the next press counts as fresh and gets the initial repeat pause.
	 */
	protected final void resetKeys()
	{
		keyReleaseFlag = 0;
		
		heldKey = 0;
		
		keyRepeatTimer = 0;
		
		keyDelayTimer = 0;
	}
	
	/**
	 * Returns this tick's key. A fresh press is delivered once, then -1000 for four ticks, then
	 * the held key every tick until release. Neither -1000 nor 0 matches any case in run's
	 * switches.
	 */
	private int pollKey()
	{
		int key = 0;
		
		if(keyDelayTimer > 0)
			--keyDelayTimer;
		
		if(keyRepeatTimer > 0)
		{
			--keyRepeatTimer;
			key = -1000;
		} else
		{
			if(heldKey != 0)
			{
				key = heldKey;
				
				if(keyRepeatTimer < 0)
					keyRepeatTimer = 4;
			}
		}
		
		// The release is applied after the key was chosen, so a tap shorter than a tick still
		// yields its key once. The following 16-tick window makes the next press repeat without
		// the pause.
		if(keyReleaseFlag != 0)
		{
			keyReleaseFlag = 0;
			heldKey = 0;
			keyRepeatTimer = 0;
			keyDelayTimer = 16;
		}
		
		return key;
	}
	
	/**
	 * Only flags the release; pollKey clears the key on the game thread. Nothing happens when no
	 * key is held.
	 */
	protected final void keyReleased(int keyCode)
	{
		if(heldKey != 0)
		{
			keyReleaseFlag = -1;
			if(keyDelayTimer <= 0)
				keyDelayTimer = 8;
		}
	}
	
	/**
	 * Translates the code through the keyMap pairs, then records it as held. A new key counts as
	 * fresh only when none was held and the post-release window has ended; otherwise it repeats at
	 * once. Pressing the key already held changes nothing.
	 */
	protected final void keyPressed(int keyCode)
	{
		if(keyMap != null)
			for(int i = 0; i < keyMap.length; i += 2)
				if(keyCode == keyMap[i])
				{
					keyCode = keyMap[i + 1];
					break;
				}
		
		if(heldKey != keyCode)
		{
			if((heldKey == 0) && (keyDelayTimer <= 0))
				keyRepeatTimer = -1;
			else
				keyRepeatTimer = 0;
			
			heldKey = keyCode;
			keyReleaseFlag = 0;
		}
	}
	
	/**
	 * Moves any state to pause state 16, saving the current one as previousState, and stops sound.
	 * A repeated call keeps the first saved state.
	 */
	protected final void hideNotify()
	{
		if(state == 16)
			return;
		
		setState((byte) 16);
		if(soundOn)
			soundPlayer.stop();
	}
	
	/**
	 * Returns without action in every case; leaving the pause needs the 5 key handled in run.
	 */
	protected final void showNotify()
	{
		if(state == 16)
			return;
		
		return;
	}
	
	/**
	 * Draws a decimal string with frame 2 of frameSet, using each digit's value as the part.
	 * Left-aligned, digit i sits at x + (i + 2) * (kerning + charWidth); right-aligned, the last
	 * digit sits at x - 7 and earlier ones step left. Example right-aligned: 42 at x 100 with step
	 * 15 puts 2 at 93 and 4 at 78.
	 */
	final void drawNumber(Graphics g, Vector frameSet, String numString, int x,
			int y, int kerning, int charWidth, boolean leftAlign)
	{
		char[] digits = numString.toCharArray();
		if(leftAlign)
		{
			for(int i = 0; i < digits.length; ++i)
				drawFrames(g, frameSet, x
						+ ((i + 2) * (kerning + charWidth)), y, 2, Integer
						.parseInt(String.valueOf(digits[i])));
		} else
		{
			for(int i = digits.length - 1; i >= 0; --i)
				drawFrames(g, frameSet, x - 7
						- ((digits.length - 1 - i) * (kerning + charWidth)),
						y, 2, Integer.parseInt(String.valueOf(digits[i])));
		}
	}
	
	/**
	 * The run loop tests this once per tick, so it stops after the tick in progress.
	 */
	final void setQuitRequested(boolean quit)
	{
		quitRequested = quit;
	}
}

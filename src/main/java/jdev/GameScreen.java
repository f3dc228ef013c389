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

public final class GameScreen extends FullCanvas implements Runnable
{
	private String mainResourcePath = "/res.png";
	
	private String imageResourcePath = "/resimg.png";
	
	private String uiResourcePath = "/resUI.bin";
	
	private String dataSetResourcePath = "/resDataSets.bin";

	private Image[] images;
	
	private byte[] imageUseCounts;
	
	private int[][] sectionOffsets;
	
	private int[] spriteTable;
	
	private Vector[] frameLists;
	
	private short[] spriteLookup;
	
	private int[][] drawOps;
	
	protected short[][][] mapCells;
	
	private int[] mapOffsets;
	
	private String[] textTable;
	
	static short screenWidth = 240, screenHeight = 320;
	
	private byte[] keyMap = null;
	
	public Thread gameThread;
	
	private int heldKey = 0;
	
	private byte keyRepeatTimer = 0;
	
	private byte keyDelayTimer = 0;
	
	private int keyReleaseFlag = 0;
	
	public int frameCounter = 0;
	
	private byte fadeStep;
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	protected byte lineHeight = (byte)(font.getHeight() + 2);
	
	private byte state, previousState;
	
	private Vector titleLayer = new Vector(), titleBackLayer = new Vector(), titleFrontLayer = new Vector(), titleButtons = new Vector(), dialogFrame = new Vector(), softKeyLayer = new Vector(), dialogButtons = new Vector(), loadingBarLayer = new Vector(), loadingBackLayer = new Vector(), backgroundLayer = new Vector(), levelBannerLayer = new Vector(), numberLayer = new Vector(), scoreLayer = new Vector(), menuBackLayer = new Vector(), menuCursorLayer = new Vector(), menuTitleLayer = new Vector(), menuHintLayer = new Vector(), selectBackLayer = new Vector(), selectLeftLayer = new Vector(), selectRightLayer = new Vector(), bottomBarLayer = new Vector(), buttonLayer = new Vector(), boardLayer = new Vector();
	
	private int[] boardSlotPositions =
	{ screenWidth / 2, screenHeight / 2, screenWidth / 2 - 47, screenHeight / 2 - 27, screenWidth / 2 - 73, screenHeight / 2 - 49, screenWidth / 2 - 42, screenHeight / 2 - 61, screenWidth / 2, screenHeight / 2 - 73, screenWidth / 2 + 42, screenHeight / 2 - 61, screenWidth / 2 + 73, screenHeight / 2 - 49, screenWidth / 2 + 47, screenHeight / 2 - 27 };
	
	private Vector gameBackLayer = new Vector(), tokenLayer = new Vector(), highlightLayer = new Vector(), slotLayer = new Vector(), characterLayer = new Vector(), characterBackLayer = new Vector(), confirmLayer = new Vector(), confirmIconLayer = new Vector(), aboutLayer = new Vector(), aboutTextLayer = new Vector(), skipLayer = new Vector(), logoLayers = new Vector();
	
	private boolean exitReady = false;
	
	private Image exitImage, lastImage;
	
	public GameLogic gameLogic;
	
	private String[] menuLines, dataLines, aboutLines, optionTexts, tipLines;
	
	private boolean quitRequested = false;
	
	private boolean pendingFlag = false;
	
	//current menu selection cursor
	private int selection = 0, selectionMax = 0;
	
	private int placedCount = 0;
	
	private boolean[] placedSlots = new boolean[8];
	
	/* [0] = status, the following entries = chosen character indices (-1 when empty) */
	public byte[] sessionBytes = null;
	
	public byte currentIndex, secondIndex, thirdIndex;
	
	//three flags for each of the eight characters
	public byte[][] slotState;
	
	//level value for each of the eight characters
	public byte[] slotLevel;
	
	public static boolean soundOn = false;
	
	public SoundPlayer soundPlayer;
	
	private int skipTimer = 0;
	
	private boolean saveExists = false;
	
	private int scrollOffset = 0;
	
	private int menuMode = 0;
	
	private Image[] titleImages;
	
	private Image plusImage;
	
	private boolean aboutOpen = false;
	
	public GameScreen()
	{
		try
		{
			if(CatMID.showExtras)
				state = 0;
			else
				state = 1;
			
			int profileCount = 0;
			boolean hasHeader;
			
			DataInputStream e = new DataInputStream(this.getClass().getResourceAsStream(mainResourcePath));
			
			profileCount = e.readInt();
			
			hasHeader = (profileCount >> 23 & 1) != 0;
			
			sectionOffsets = new int[profileCount >> 24][];
			
			for(int i = 0; i < sectionOffsets.length; ++i)
				sectionOffsets[i] = (int[]) readArray(e, 0, 1);
			
			images = new Image[sectionOffsets[3].length];
			
			imageUseCounts = new byte[images.length];
			
			frameLists = new Vector[sectionOffsets[4].length];
			
			for(int i = 0; i < frameLists.length; ++i)
				frameLists[i] = new Vector();
			
			for(int i = 0; i < imageUseCounts.length; ++i)
				imageUseCounts[i] = 0;
			
			e.readUTF();
			textTable = (String[]) readArray(e, 0, 0);
			
			readArray(e, 0, 1);
			readArray(e, 0, 1);
			
			spriteLookup = (short[]) readArray(e, 0, 2);
			spriteTable = new int[e.readShort() << 1];
			
			spriteTable = (int[]) readArray(e, spriteTable.length, 1);
			
			profileCount = e.readShort();
			
			drawOps = new int[profileCount][];
			
			for(int i = 0; i < profileCount; ++i)
				drawOps[i] = (int[]) readArray(e, 0, 1);
			
			profileCount = e.readByte();
			
			mapOffsets = new int[profileCount];
			mapCells = new short[profileCount][][];
			
			for(int i = 0; i < profileCount; ++i)
			{
				mapOffsets[i] = e.readInt();
				
				byte d = e.readByte();
				
				mapCells[i] = new short[d][];
				
				for(int n = 0; n < d; ++n)
					mapCells[i][n] = (short[]) readArray(e, 0, 2);
			}
			
			if(hasHeader)
			{
				e.readByte();
				
				e.readShort();
				e.readShort();
				
				short temp = 0;
				
				if((temp = e.readByte()) > 0)
					keyMap = (byte[]) readArray(e, temp << 1, 3);
			}
			
			e.close();
			
			//loads logo splash images until one is missing
			int i = 0;
			try
			{
				Image logo;
				for(; (logo = Image.createImage("/logo".concat(String.valueOf(i)).concat(".png"))) != null; i++)
					logoLayers.addElement(logo);
			} catch(Exception ex)
			{
				frameCounter = logoLayers.size() * 5 + 1;
			}
			
			loadDataSet(0, new Vector());
			
			skipLayer = new Vector();
			
			loadFrames(38, skipLayer, true);
			
			slotState = new byte[8][3];
			
			slotLevel = new byte[8];
			
			soundPlayer = new SoundPlayer();
			
			gameThread = new Thread(this);
			
		} catch(Exception e)
		{
		}
	}
	
	final void releaseSession(GameLogic gglgk, int e)
	{
		updateImageUse(gglgk.cells, e);
		
		gglgk.cells = null;
		gglgk.header = null;
		gglgk.texts = null;
		gglgk.textIndexes = null;
		gglgk.objects = null;
	}
	
	final boolean loadMap(int index, GameLogic session, boolean b)
	{
		releaseSession(session, 0);
		
		if(sectionOffsets[5] == null)
			return false;
		
		if((index >= 0) && (index < sectionOffsets[5].length))
		{
			String path = "/resmap".concat(String.valueOf(index)).concat(".bin");
			
			DataInputStream varr = new DataInputStream(this.getClass().getResourceAsStream(path));
			
			try
			{
				varr.readUTF();
				session.cells = (short[]) readArray(varr, 0, 2);
				String d[] = (String[]) readArray(varr, 0, 0);
				int tmp[] = (int[]) readArray(varr, 0, 1);
				session.header = new byte[12];
				
				varr.read(session.header);
				
				readArray(varr, 5, 1);
				
				short s;
				if((s = varr.readShort()) > 0)
					readArray(varr, s << 1, 2);
				
				for(int i = 0; i < 2; ++i)
				{
					s = varr.readShort();
					session.spriteIds[i] = new byte[s];
					
					varr.read(session.spriteIds[i]);
				}
				
				s = varr.readShort();
				session.texts = new String[s + 1][];
				session.textIndexes = new int[s + 1][];
				session.texts[0] = d;
				session.textIndexes[0] = tmp;
				
				for(int i = 0; i < s; ++i)
				{
					session.texts[i + 1] = (String[]) readArray(varr, 0, 0);
					session.textIndexes[i + 1] = (int[]) readArray(varr, 0, 1);
				}
				
				byte l = varr.readByte(), h = varr.readByte();
				
				session.objects = new int[h][];
				
				for(int i = 0; i < h; ++i)
					session.objects[i] = (int[]) readArray(varr, l, 1);
				
				session.counts[8] = (short) (l * session.header[6] + h * session.header[9]);
				session.counts[9] = (short) (h * session.header[8] + l * session.header[7]);
				session.counts[10] = l;
				session.counts[11] = h;
				
			} catch(Exception e)
			{
			}
			try
			{
				varr.close();
				
				updateImageUse(session.cells, 3);
			} catch(Exception e)
			{
			}
			
			return true;
		} else
			return false;
	}
	
	private static Object readArray(DataInputStream d, int tmp, int arrType)
			throws IOException
	{
		Object obj = null;
		int k;
		if(tmp > 0)
			k = tmp;
		else
			k = d.readShort();
		
		if(k > 0)
			switch(arrType)
			{
				case 0:
					obj = new String[k];
					for(int i = 0; i < k; ++i)
						((String[]) obj)[i] = d.readUTF();
					break;
				
				case 1:
					obj = new int[k];
					for(int i = 0; i < k; ++i)
						((int[]) obj)[i] = d.readInt();
					break;
				
				case 2:
					obj = new short[k];
					for(int i = 0; i < k; ++i)
						((short[]) obj)[i] = d.readShort();
					break;
				
				case 3:
					obj = new byte[k];
					d.read((byte[]) obj);
					break;
				
				default:
					break;
			}
		return obj;
	}
	
	private void updateImageUse(short[] arr, int tmp)
	{
		int i = 0, k = 0;
		if(arr != null)
			for(i = 0; i < arr.length; ++i)
			{
				if(((k = arr[i]) < 0) || (k >= images.length))
					continue;
				
				if((tmp & 1) != 0)
					++imageUseCounts[k];
				else
					--imageUseCounts[k];
			}
		
		if((tmp & 0x02) != 0)
		{
			i = 0;
			for(k = 0; k < imageUseCounts.length; ++k)
				if(imageUseCounts[k] <= 0)
					images[k] = null;
				else if(images[k] == null)
					++i;
			
			if(i > 0)
			{
				if(state > 1)
					fadeStep = 0;
				
				int loaded = 0;
				DataInputStream dInputStrm = null;
				try
				{
					dInputStrm = new DataInputStream(this.getClass()
							.getResourceAsStream(imageResourcePath));
					dInputStrm.skipBytes(sectionOffsets[3][0]);
					for(k = 0; k < imageUseCounts.length; ++k)
					{
						if((imageUseCounts[k] > 0) && (images[k] == null))
						{
							short length = dInputStrm.readShort();
							byte[] data = new byte[length];
							dInputStrm.read(data);
							
							images[k] = Image.createImage(data, 0, length);
							
							++loaded;
							if(state > 1)
							{
								fadeStep = (byte) (10 + loaded * 90 / i);
								refreshScreen();
							}
						} else if((k + 1) < imageUseCounts.length)
							dInputStrm.skipBytes(sectionOffsets[3][k + 1]
									- sectionOffsets[3][k]);
					}
					
					if(fadeStep >= 0)
						fadeStep = -1;
					
					dInputStrm.close();
				} catch(Exception e)
				{
				}
			}
		}
	}
	
	final void releaseFrames(Vector fe, int v)
	{
		if(fe.size() > 0)
			updateImageUse((short[]) fe.elementAt(0), v);
		
		fe.removeAllElements();
	}
	
	final boolean loadFrames(int index, Vector fe, boolean b)
	{
		releaseFrames(fe, 0);
		short[] animArr0 = null, animArr1 = null;
		DataInputStream dInputStrm = null;
		
		try
		{
			dInputStrm = new DataInputStream(this.getClass()
					.getResourceAsStream(uiResourcePath));
			dInputStrm.skip(sectionOffsets[4][index]);
			
			animArr0 = (short[]) readArray(dInputStrm, 0, 2);
			animArr1 = (short[]) readArray(dInputStrm, 0, 2);
			
			fe.addElement(animArr0);
			fe.addElement(animArr1);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			dInputStrm.close();
			
			updateImageUse(animArr0, b ? 3 : 1);
		} catch(Exception e)
		{
		}
		
		return true;
	}
	
	private boolean loadDataSet(int index, Vector vector)
	{
		vector.removeAllElements();
		
		DataInputStream dInputStrm = null;
		try
		{
			dInputStrm = new DataInputStream(this.getClass()
					.getResourceAsStream(dataSetResourcePath));
			dInputStrm.skip(sectionOffsets[1][0]);
			
			short dataSetCount = dInputStrm.readShort();
			short setCount = dInputStrm.readShort();
			
			String[] dataSetStrings = (String[]) readArray(dInputStrm,
					dataSetCount, 0);
			int[] dataSetInts = (int[]) readArray(dInputStrm, dataSetCount, 1);
			vector.addElement(dataSetStrings);
			vector.addElement(dataSetInts);
			
			short stringCount = dInputStrm.readShort();
			short intCount = dInputStrm.readShort();
			for(int i = 0; i < setCount; ++i)
			{
				String[] stringArray = new String[stringCount];
				for(int n = 0; n < stringCount; ++n)
					stringArray[n] = dInputStrm.readUTF();
				vector.addElement(stringArray);
				
				int[] intArray = new int[intCount];
				for(int n = 0; n < intCount; ++n)
					intArray[n] = dInputStrm.readInt();
				vector.addElement(intArray);
			}
			
		} catch(Exception e)
		{
		}
		try
		{
			dInputStrm.close();
			
		} catch(Exception e)
		{
		}
		return true;
	}
	
	final void drawSprite(Graphics g, short[] spriteArr, int x, int y,
			int frameIndex, int p5, short[] parr)
	{
		int op = frameIndex % spriteArr.length;
		int[] operationAr = drawOps[spriteArr[op]];
		
		for(int i = 0; i < operationAr.length; ++i)
		{
			if((p5 < 0) || (i == p5))
			{
				if((operationAr[i] >> 31) != 0)
				{
					if((operationAr[i] >> 30) == -1)
					{
						int dx, dy, k2, k3, frmIndx;
						
						k3 = (operationAr[i] >> 20) & 0x03FF;
						
						dx = ((operationAr[i] >> 10) & 0x03FF) - 512;
						dy = (operationAr[i] & 0x03FF) - 512;
						
						frmIndx = (spriteLookup[k3] >> 8) & 0x00FF;
						k2 = spriteLookup[k3] & 0x00FF;
						
						if(frameLists[frmIndx].size() <= 0)
							loadFrames(frmIndx, frameLists[frmIndx], true);
						
						drawFrames(g, frameLists[frmIndx], x + dx, y + dy, k2,
								-1);
					}
				} else
				{
					int dx, dy, srcIndex;
					short[] p4a = null;
					
					srcIndex = (operationAr[i] >> 20) & 0x07FF;
					
					dx = ((operationAr[i] >> 10) & 0x03FF) - 512;
					dy = (operationAr[i] & 0x03FF) - 512;
					
					int tempInt = srcIndex << 1;
					Image src = images[spriteTable[tempInt] >>> 24];
					int offsetX = ((spriteTable[tempInt] >> 12) & 0xFFF) - 2048;
					int offsetY = (spriteTable[tempInt] & 0xFFF) - 2048;
					int transformValue = spriteTable[tempInt + 1] >>> 24;
					int wdth = (spriteTable[tempInt + 1] >> 12) & 0xFFF;
					int hgth = spriteTable[tempInt + 1] & 0xFFF;
					
					if(src != null)
					{
						//quarter turns swap width and height
						if((transformValue == 1) || (transformValue == 3))
						{
							int j = wdth;
							wdth = hgth;
							hgth = j;
						}
						
						int left = x + dx - (wdth >> 1);
						int top = y + dy - (hgth >> 1);
						int clipLeft = left, clipTop = top;
						int clipRight = wdth + clipLeft, clipBottom = hgth + clipTop;
						
						if(p4a != null)
						{
							if(clipLeft < p4a[0])
								clipLeft = p4a[0];
							if(clipTop < p4a[1])
								clipTop = p4a[1];
							if(clipRight > p4a[2])
								clipRight = p4a[2];
							if(clipBottom > p4a[3])
								clipBottom = p4a[3];
						}
						if((clipRight > clipLeft) && (clipBottom > clipTop)
								&& (clipLeft < screenWidth)
								&& (clipTop < screenHeight) && (clipRight > 0)
								&& (clipBottom > 0))
						{
							g.setClip(clipLeft, clipTop, clipRight - clipLeft,
									clipBottom - clipTop);
							
							DirectGraphics directGraphicsG = (transformValue == 0) ? null
									: DirectUtils.getDirectGraphics(g);
							
							switch(transformValue)
							{
								case 0:
									g.drawImage(src, left - offsetX, top
											- offsetY, Graphics.TOP | Graphics.LEFT);
									break;
								
								case 1:
									directGraphicsG.drawImage(src, left
											- offsetY, top
											- (src.getWidth() - offsetX - hgth),
											Graphics.TOP | Graphics.LEFT, 90);
									break;
								
								case 2:
									directGraphicsG.drawImage(src, left
											- (src.getWidth() - offsetX - wdth),
											top
													- (src.getHeight()
															- offsetY - hgth),
											Graphics.TOP | Graphics.LEFT, 180);
									break;
								
								case 3:
									directGraphicsG.drawImage(src, left
											- (src.getHeight() - offsetY - wdth),
											top - offsetX, Graphics.TOP | Graphics.LEFT, 270);
									break;
								
								case 4:
									directGraphicsG.drawImage(src, left
											- (src.getWidth() - offsetX - wdth),
											top - offsetY, Graphics.TOP | Graphics.LEFT, 8192);
									break;
								
								case 5:
									directGraphicsG.drawImage(src, left
											- offsetX, top
											- (src.getHeight() - offsetY - hgth),
											Graphics.TOP | Graphics.LEFT, 16384);
									break;
								
								default:
									break;
							}
							
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					}
					
				}
			}
		}
	}
	
	final void drawFrames(Graphics g, Vector frameSet, int x, int y, int q1,
			int q2)
	{
		if(frameSet.size() < 2)
			return;
		else
			drawSprite(g, (short[]) frameSet.elementAt(1), x, y, q1, q2, null);
	}
	
	private void refreshScreen()
	{
		super.repaint();
		super.serviceRepaints();
	}
	
	private static void sleepMillis(int tmp)
	{
		try
		{
			Thread.sleep(tmp);
		} catch(Exception e)
		{
		}
	}
	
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
	
	final String[] wrapText(String s, int maxWidth)
	{
		Vector vect = new Vector();
		int index = s.length();
		
		String temp = "";
		
		for(int i = 0; i < index; i++)
			if(s.charAt(i) == '\n')
			{
				vect.addElement(temp);
				temp = "";
			} else
			{
				String nextA = temp.concat(String.valueOf(s.charAt(i)));
				if(font.stringWidth(nextA) > maxWidth)
				{
					vect.addElement(temp);
					temp = String.valueOf(s.charAt(i));
				} else
					temp = nextA;
			}
		
		if(temp.length() > 0)
			vect.addElement(temp);
		
		String[] returnValue = new String[vect.size()];
		
		for(int i = 0; i < vect.size(); ++i)
			returnValue[i] = (String) vect.elementAt(i);
		
		vect.removeAllElements();
		
		return returnValue;
	}
	
	static void drawShadowText(String text, int x, int y, Graphics graphics,
			int anchor, int textColor, int shadowColor)
	{
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}
	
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
	
	private void loadMainMenu(boolean b)
	{
		
		if(b)
			loadFrames(5, backgroundLayer, false);
		loadFrames(22, menuBackLayer, false);
		loadFrames(23, menuCursorLayer, false);
		loadFrames(24, menuTitleLayer, false);
		if(!b)
			loadFrames(25, menuHintLayer, false);
		else
			loadFrames(25, menuHintLayer, true);
		menuLines = wrapText(textTable[3], 100);
		dataLines = wrapText(textTable[6], 100);
	}
	
	private void unloadMainMenu(boolean b)
	{
		if(b)
			releaseFrames(backgroundLayer, 2);
		
		releaseFrames(menuBackLayer, 2);
		releaseFrames(menuCursorLayer, 2);
		releaseFrames(menuTitleLayer, 2);
		releaseFrames(menuHintLayer, 2);
		
		System.gc();
	}
	
	private void loadGameImages()
	{
		loadFrames(5, backgroundLayer, false);
		loadFrames(35, selectBackLayer, false);
		loadFrames(6, selectLeftLayer, false);
		loadFrames(7, selectRightLayer, false);
		loadFrames(9, bottomBarLayer, false);
		loadFrames(34, buttonLayer, true);
	}
	
	private void unloadGameImages(boolean b)
	{
		releaseFrames(selectBackLayer, 2);
		releaseFrames(selectLeftLayer, 2);
		releaseFrames(selectRightLayer, 2);
		
		if(b)
		{
			releaseFrames(bottomBarLayer, 2);
			releaseFrames(backgroundLayer, 2);
			releaseFrames(buttonLayer, 2);
		}
		
		System.gc();
	}
	
	private void releaseSelectImages(boolean b, boolean keepLevel)
	{
		if(keepLevel)
			releaseFrames(boardLayer, 2);
		
		if(b)
		{
			releaseFrames(bottomBarLayer, 2);
			releaseFrames(backgroundLayer, 2);
			releaseFrames(buttonLayer, 2);
		}
		
		System.gc();
	}
	
	private void unloadBoardImages()
	{
		releaseFrames(boardLayer, 2);
		releaseFrames(gameBackLayer, 2);
		releaseFrames(tokenLayer, 2);
		releaseFrames(highlightLayer, 2);
		releaseFrames(slotLayer, 2);
		
		System.gc();
	}
	
	private void unloadTokenImages(boolean b)
	{
		if(b)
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
	
	private void loadCharacterImages()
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
	
	public final void setState(byte tmpState)
	{
		previousState = state;
		state = tmpState;
		switch(tmpState)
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
				byte tempModeHolder = CardGame.mode;
				CardGame.mode = 1;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = 0;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = tempModeHolder;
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
				loadFrames(4, levelBannerLayer, true);
				break;
			
			case 15:
				tempModeHolder = CardGame.mode;
				CardGame.mode = 1;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = 0;
				gameLogic.cardGame.loadGame(false);
				CardGame.mode = tempModeHolder;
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
	
	public final void run()
	{
		
		while(frameCounter > 0)
		{
			--frameCounter;
			
			if(frameCounter <= 0)
			{
				state = 1;
				logoLayers.removeAllElements();
				logoLayers = null;
			}
			
			sleepMillis(500);
			refreshScreen();
		}
		
		try
		{
			long l = System.currentTimeMillis();
			
			while(!quitRequested)
			{
				
				int k = -1;
				long m = 0;
				
				switch(state)
				{
					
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
						
						k = pollKey();
						
						if(skipTimer == 34)
							k = -7;
						
						switch(k)
						{
							case -7:
								
								if(soundOn)
									soundPlayer.play(0, 2);
								
								setState((byte) 100);
								releaseFrames(skipLayer, 2);
								System.gc();
								break;
						}
						
						if((frameCounter % 3) == 0)
							++skipTimer;
						
						resetKeys();
						break;
					
					case 100:
						
						k = pollKey();
						
						switch(k)
						{
							
							case KEY_NUM5:
							case -5:
								
								switch(selection)
								{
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
					
					case 12:
						
						k = pollKey();
						
						switch(k)
						{
							
							case -6:
							case KEY_NUM5:
							case -5:
								
								if(!aboutOpen)
								{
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
					
					case 6:
						
						k = pollKey();
						
						switch(k)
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
					
					case 7:
						
						k = pollKey();
						
						switch(k)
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
								
								releaseFrames(numberLayer, 2);
								releaseFrames(scoreLayer, 2);
								releaseFrames(backgroundLayer, 2);
								releaseFrames(levelBannerLayer, 2);
								
								System.gc();
								break;
						}
						
						resetKeys();
						break;
					
					case 10:
						
						k = pollKey();
						
						switch(k)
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
								
								int temp = 0;
								for(int w = 0; w < 3; ++w)
									if(slotState[currentIndex][w] == 1)
										++temp;
								
								if(temp >= 3)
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
					
					case 11:
						
						k = pollKey();
						
						switch(k)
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
					
					case 2:
						
						k = pollKey();
						
						switch(k)
						{
							case -6:
							case -5:
							case KEY_NUM5:
								
								currentIndex = (byte) selection;
								
								if(slotState[currentIndex][0] != 0)
									tipLines = wrapText(optionTexts[currentIndex
											* 3], 210);
								else
									tipLines = wrapText(optionTexts[24], 210);
								
								setState((byte) 10);
								loadCharacterImages();
								break;
							
							case -7:
								
								setState((byte) 100);
								loadCharacterImages();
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
					
					case 3:
						
						k = pollKey();
						
						switch(k)
						{
							case -7:
								scrollOffset = 0;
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
					
					case 8:
						
						k = pollKey();
						
						switch(k)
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
					
					case 4:
						
						k = pollKey();
						switch(k)
						{
							case -6:
								if(CatMID.showExtras)
									if(previousState == 1)
										setState((byte) 13);
									else
										setState((byte) 100);
								else
									setState((byte) 100);
								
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
					
					case 14:
						
						k = pollKey();
						
						switch(k)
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
								
								if(!saveExists)
								{
									boolean b = false;
									RecordStore store = null;
									
									switch(CardGame.mode)
									{
										case 0:
											if((store = RecordStore.openRecordStore(
													"ttgame3", true))
													.getNumRecords() != 0)
												b = true;
											break;
										
										case 1:
											if((store = RecordStore.openRecordStore(
													"ttgame4", true))
													.getNumRecords() != 0)
												b = true;
											break;
									}
									
									if(store != null)
										store.closeRecordStore();
									
									if(b)
									{
										
										gameLogic.startSession(0);
										
										setState((byte) 101);
										
										gameLogic.cardGame.loadGame(true);
										
										unloadGameImages(false);
									} else
										saveExists = true;
								} else
								{
									CardGame.game = 0;
									saveExists = false;
									setState((byte) 8);
									unloadGameImages(false);
								}
								
								break;
							
							case -7:
								
								if(!saveExists)
								{
									setState((byte) 100);
									unloadGameImages(true);
								} else
									saveExists = false;
								break;
							
							case -4:
							case KEY_NUM6:
								
								if(!saveExists)
								{
									selection -= 1;
									
									if(selection < 0)
										selection = selectionMax;
								}
								
								break;
							
							
							case -3:
							case KEY_NUM4:
								if(!saveExists)
								{
									selection += 1;
									
									if(selection > selectionMax)
										selection = 0;
								}
								break;
						}
						
						resetKeys();
						break;
					
					case 9:
						
						k = pollKey();
						
						switch(k)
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
					
					case 15:
						
						k = pollKey();
						
						switch(k)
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
					
					case 5:
						
						k = pollKey();
						
						switch(k)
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
					
					case 101:
						
						k = pollKey();
						
						gameLogic.onTick(k);
						break;
					
					case 16:
						
						k = pollKey();
						
						switch(k)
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
				
				m = System.currentTimeMillis();
				if((m - l) < 50)
					Thread.sleep((50 - (m - l)));
				
				l = System.currentTimeMillis();
				
				++frameCounter;
				refreshScreen();
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void drawTitle(Graphics g, boolean b)
	{
		drawFrames(g, titleLayer, screenWidth >> 1, screenHeight >> 1, 0, -1);
		
		if(b)
		{
			drawFrames(g, titleBackLayer, screenWidth - 50, screenHeight - 40,
					frameCounter / 3, -1);
			drawFrames(g, titleButtons, screenWidth - 50, screenHeight - 40, 0,
					selection);
			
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
	
	private void drawSelect(Graphics g, int t)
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
				
		if(t == 0)
			drawFrames(g, buttonLayer, screenWidth >> 1,
					(screenHeight >> 1) + 100, 0, 0);
		else
			drawFrames(g, buttonLayer, screenWidth >> 1,
					(screenHeight >> 1) + 100, 0, 9);
		
		drawSoftKeys(g, (byte) 0, true, true);
		drawSoftKeys(g, (byte) 1, false, true);
	}
	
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
		
		if(aboutOpen)
			drawDialog(g, (screenWidth >> 1) - (screenWidth >> 1) / 2,
					(screenHeight >> 1) - (screenHeight >> 1) / 2,
					screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 1)
							/ 2, 8, 0xA13FC4, (byte) 1, false, "返回主菜单？");
		
		drawSoftKeys(g, (byte) 5, true, false);
		drawSoftKeys(g, (byte) 1, false, false);
	}
	
	public final void drawDialog(Graphics g, int x, int y, int wdth, int hgth,
			int radius, int backColor, byte keyCnt, boolean isLayer,
			String text)
	{
		g.setColor(backColor);
		g.fillRoundRect(x, y, wdth, hgth, radius, radius);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, wdth, hgth, radius, radius);
		
		if(!isLayer)
		{
			String[] lines = wrapText(text, wdth - 10);
			for(int i = 0; i < lines.length; ++i)
				drawShadowText(lines[i], x + wdth / 2, y + hgth / 4
						+ i * lineHeight, g, Graphics.TOP | Graphics.HCENTER,
						0xFFFFFF, 0);
		} else
		{
			drawFrames(g, dialogButtons, x + wdth / 2 + 10, y + hgth / 4, 0, 1);
			drawFrames(g, dialogButtons, x + wdth / 2 - 30, y + hgth / 4, 0, 4);
			drawFrames(g, dialogButtons, x + wdth / 2 + 40, y + hgth / 4, 0, 3);
		}
		
		drawFrames(g, dialogButtons, x + 15, y + hgth - 12, 0, 5);
		
		drawFrames(g, dialogButtons, x + wdth - 12, y + hgth - 11, 0, 6);
	}
	
	public final void drawSoftKeys(Graphics g, byte lKeyIndx, boolean isLeft,
			boolean drawPanel)
	{
		int bh, xa;
		bh = screenHeight - 12;
		
		if(isLeft)
		{
			xa = 20;
			if(drawPanel)
				drawFrames(g, dialogFrame, xa + 2, bh, 0, 0);
		} else
		{
			xa = screenWidth - 20;
			if(drawPanel)
				drawFrames(g, dialogFrame, xa - 2, bh, 0, 1);
		}
		
		drawFrames(g, softKeyLayer, xa, bh, 0, lKeyIndx);
	}
	
	protected final void paint(Graphics g)
	{
		g.setFont(font);
		
		if(fadeStep > 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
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
				
				if(previousState == 100)
					drawTitle(g, true);
				else
					drawTitle(g, false);
				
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
							
							int tmpInt1 = Math.abs(gameLogic.cardGame.scores[z]);
							
							if(gameLogic.cardGame.totals[z] < 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) + 35,
										140 + z * 50, 0, 11);
							
							int tmpInt2 = Math.abs(gameLogic.cardGame.totals[z]);
							
							drawNumber(g, numberLayer, String.valueOf(tmpInt1),
									(screenWidth >> 1) - 50, 140 + z * 50, 1,
									14, true);
							
							drawNumber(g, numberLayer, String.valueOf(tmpInt2),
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
							
							int tmpInt1 = Math.abs(gameLogic.cardGame.scores[z]);
							
							if(gameLogic.cardGame.totals[z] < 0)
								drawFrames(g, numberLayer,
										(screenWidth >> 1) + 35,
										140 + z * 40, 0, 11);
							
							int tmpInt2 = Math.abs(gameLogic.cardGame.totals[z]);
							
							drawNumber(g, numberLayer, String.valueOf(tmpInt1),
									(screenWidth >> 1) - 50, 140 + z * 40, 1,
									14, true);
							
							drawNumber(g, numberLayer, String.valueOf(tmpInt2),
									(screenWidth >> 1) + 15, 140 + z * 40, 1,
									14, true);
						}
						break;
					
				}
				
				drawSoftKeys(g, (byte) 5, true, true);
				drawSoftKeys(g, (byte) 1, false, true);
				
				break;
			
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
				
				if(saveExists)
					drawDialog(g, (screenWidth >> 1) - (screenWidth >> 1) / 2,
							(screenHeight >> 1) - (screenHeight >> 1) / 2,
							screenWidth >> 1, (screenHeight >> 1)
									- (screenHeight >> 1) / 4, 8, 0xA13FC4,
							(byte) 1, false, "无存档，是否" + "\n" + "开始新游戏？");
				break;
			
			case 8:
				
				drawFrames(g, backgroundLayer, screenWidth >> 1,
						screenHeight >> 1, 0, -1);
						
				int transInt = 0;
				
				if((transInt = selection + 4) > 7)
					transInt -= 8;
				
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						1, -1);
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						0, transInt);
						
				if(placedSlots[transInt])
					drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
							7, -1);
							
				drawFrames(g, boardLayer, boardSlotPositions[8], boardSlotPositions[9],
						8, -1);
						
				for(int t = 3; t >= 1; --t)
				{
					
					if((transInt = selection + t) > 7)
						transInt -= 8;
				
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 1, -1);
							
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 0, transInt);
							
					if(placedSlots[transInt])
						drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 7, -1);
					
					drawFrames(g, boardLayer, 
								boardSlotPositions[(t << 1)],
								boardSlotPositions[(t << 1) + 1], 8, -1);
				}
				
				for(int t = 5; t < 8; ++t)
				{
					
					if((transInt = selection + t) > 7)
						transInt -= 8;
				
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 1, -1);
							
					drawFrames(g, boardLayer, boardSlotPositions[(t << 1)],
							boardSlotPositions[(t << 1) + 1], 0, transInt);
							
					if(placedSlots[transInt])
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
	
	protected final void resetKeys()
	{
		keyReleaseFlag = 0;
		
		heldKey = 0;
		
		keyRepeatTimer = 0;
		
		keyDelayTimer = 0;
	}
	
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
		
		if(keyReleaseFlag != 0)
		{
			keyReleaseFlag = 0;
			heldKey = 0;
			keyRepeatTimer = 0;
			keyDelayTimer = 16;
		}
		
		return key;
	}
	
	protected final void keyReleased(int keyCode)
	{
		if(heldKey != 0)
		{
			keyReleaseFlag = -1;
			if(keyDelayTimer <= 0)
				keyDelayTimer = 8;
		}
	}
	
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
	
	protected final void hideNotify()
	{
		if(state == 16)
			return;
		
		setState((byte) 16);
		if(soundOn)
			soundPlayer.stop();
	}
	
	protected final void showNotify()
	{
		if(state == 16)
			return;
		
		return;
	}
	
	final void drawNumber(Graphics g, Vector frmSet, String numString, int x,
			int y, int kerning, int charWidth, boolean leftAlign)
	{
		char[] numArray = numString.toCharArray();
		if(leftAlign)
		{
			for(int i = 0; i < numArray.length; ++i)
				drawFrames(g, frmSet, x
						+ ((i + 2) * (kerning + charWidth)), y, 2, Integer
						.parseInt(String.valueOf(numArray[i])));
		} else
		{
			for(int i = numArray.length - 1; i >= 0; --i)
				drawFrames(g, frmSet, x - 7
						- ((numArray.length - 1 - i) * (kerning + charWidth)),
						y, 2, Integer.parseInt(String.valueOf(numArray[i])));
		}
	}
	
	final void setQuitRequested(boolean quit)
	{
		quitRequested = quit;
	}
}

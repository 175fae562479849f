import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 场景処理
 */
public final class MapScene
{

	private static byte[] tileFrames = { 30, 31, 32, 33, 34, 35, 36, 37, 38 };

	static int viewWidth;
	static int viewHeight;
	static byte tileWidth;
	static byte tileHeight;
	int[] mapSize;
	// Tile type table, sized by the number of map tile definitions.
	private short[] tileTypes;

	private String[] tileNames;

	// Camera X.
	static int cameraX;
	// Camera Y.
	static int cameraY;
	/** 移动平台的Y坐标 */
	short platformY;
	/** 移动平台的X移动量 */
	byte moveX;
	/** 移动平台的Y移动量 */
	byte moveY;

	/** 地图数据 */
	private byte[] mapData;

	/** 场景状态 */
	private byte mode;

	// Exit area of the stage: x, y and two extents.
	short[][] exits;

	// 道具数据
	private short[][] deckItems;

	// Solid block records: x, y, type, value, width, height.
	private short[][] solids;

	// Moving platforms: x, y, step counter, state, x speed, y speed, x direction, step limit, y direction.
	private short[][] movers;

	// Animated decoration records: x, y, frame.
	private short[][] offsets;

	// Track lines of the moving platforms: x1, y1, x2, y2.
	private static short[][] platforms;

	/**
	 * 构造器
	 * 
	 * @param state unused.
	 * @param extra unused.
	 */
	public MapScene(int state, int extra)
	{
		mapSize = new int[2];
		viewWidth = 176;
		viewHeight = 208;
		resetCamera(0, 0);
	}

	/**
	 * 重置摄影机坐标
	 * 
	 * @param x ignored; the camera X always returns to 0.
	 * @param y camera Y.
	 */
	public static void resetCamera(int x, int y)
	{
		cameraX = 0;
		cameraY = y;
	}

	/**
	 * 设置场景
	 * 
	 * @param mode stage index.
	 */
	public final void setStage(int mode)
	{
		this.mode = (byte) mode;
		mapData = null;
		exits = null;
		deckItems = null;
		solids = null;
		movers = null;
		// platforms is static and shared across instances, so it is cleared here together with the
		// instance tables.
		platforms = null;
		offsets = null;

		// Old stage data is released before the new map and images load, to lower peak memory.
		System.gc();
		loadMap(mode + ".dat");
		// Images are loaded after loadMap, which fills tileNames.
		DrawQueue.loadMapImages(tileNames, 1);
		deckItems = GameLevel.loadShortTable("deck" + mode + ".dat");
		// Must follow the deck load, since solids are built from deckItems.
		buildSolids();
		switch(mode)
		{
			case 0:
				// Mover row: x, y, step counter, state 2 (pausing first), speed 4 on each axis,
				// directions 1 and 1, step limit 22.
				movers = new short[][] { { 1650, 80, 0, 2, 4, 4, 1, 22, 1 } };
				// Each movers row is drawn with the platforms row of the same index, so both
				// tables must have equal length.
				platforms = new short[][] { { 1634, 0, 1810, 176 } };
				exits = new short[][] { {

				2376, 308, 24, 156 } };
				offsets = new short[][] { { 1426, 157, 0 }, { 235, 262, 1 },
						{ 1321, 75, 1 }, { 1908, 178, 1 }, { 2018, 312, 1 },
						{ 2371, 263, 1 }, { 444, 288, 2 }, { 645, 233, 2 },
						{ 904, 89, 3 } };
				break;
			case 1:
				movers = new short[][] { { 1072, 272, 0, 2, 4, 0, 1, 24, 1 } };
				platforms = new short[][] { { 979, 235, 1277, 235 } };
				exits = new short[][] { {

				2616, 292, 39, 121 } };
				offsets = new short[][] { { 1073, 263, 1 }, { 1296, 198, 1 },
						{ 1505, 220, 1 }, { 1878, 215, 1 }, { 2612, 255, 1 },
						{ 723, 266, 2 }, { 923, 151, 3 } };
				break;
			case 2:
				movers = new short[][] { { 1825, 120, 0, 2, 0, 4, 0, 55, 1 } };
				platforms = new short[][] { { 1854, 48, 1854, 336 } };
				exits = new short[][] { {

				2864, 385, 16, 112 } };
				break;
			case 3:
				exits = new short[][] { { 0, 143, 16, 112 } };
				break;
			case 4:
				exits = new short[][] { {

				1840, 160, 16, 112 } };
				break;
			case 5:
				exits = new short[][] { { 880, 128, 16, 112 } };
				break;
			case 6:
				exits = new short[][] { {

				543, 158, 32, 112 } };
				break;
		}
	}

	/**
	 * 重建实体方块碰撞表
	 * <p>
	 * Items of type 3 and 8 are copied into the solid table, snapped to the tile grid, with a 32 x 32 box.
	 */
	private void buildSolids()
	{
		if(deckItems != null)
		{
			int count = 0;

			int index;
			// Count the items that become solid blocks.
			for(index = 0; index < deckItems.length; ++index)
			{
				switch(deckItems[index][2])
				{
					case 3:
					case 8:
						++count;
					default:
				}
			}

			// The first pass only counts, so the table is allocated at its exact size; the two
			// passes must accept the same types or the second pass overruns or leaves zero rows.
			solids = new short[count][6];
			index = 0;

			// Populate the compact solid-block table.
			for(int i = 0; i < deckItems.length; ++i)
			{
				switch(deckItems[i][2])
				{
					case 3:
						// Snaps down to the tile grid and moves one tile lower: x = 45, y = 70
						// with 16-pixel tiles gives 32, 64 + 16 = 80.
						solids[index][0] = (short) (deckItems[i][0] / tileWidth * tileWidth);
						solids[index][1] = (short) (deckItems[i][1] / tileWidth * tileWidth + tileWidth);
						solids[index][2] = deckItems[i][2];
						solids[index][3] = deckItems[i][3];
						solids[index][4] = 32;
						solids[index][5] = 32;
						++index;
						break;
					case 8:
						solids[index][0] = (short) (deckItems[i][0] / tileWidth * tileWidth);
						solids[index][1] = (short) (deckItems[i][1] / tileWidth * tileWidth + tileWidth);
						solids[index][2] = deckItems[i][2];
						solids[index][3] = deckItems[i][3];
						solids[index][4] = 32;
						solids[index][5] = 32;
						++index;
				}
			}
		}
	}

	/**
	 * 渲染场景
	 */
	public final void render(Graphics graphics)
	{
		// ==================== 根据模式渲染背景 ====================
		switch(this.mode)
		{
			case 0:
			case 1:
				// Tiled background row plus three scrolling layers.
				drawTileRow(0, cameraY, 80, 0);
				// Each layer scrolls right to left at its own speed (3, 2 and 1 pixels per frame)
				// and wraps by taking frameCount modulo the view width plus a margin.
				DrawQueue.addImage(57, cameraX + viewWidth
						- GameMIDlet.frameCount % (viewWidth + 150) * 3,
						cameraY + 53, 36, (byte) 0, 0);
				DrawQueue.addImage(58, cameraX + viewWidth - (GameMIDlet.frameCount
						% (viewWidth + 140) << 1), cameraY + 87, 36, (byte) 0, 0);
				DrawQueue.addImage(59, cameraX + viewWidth
						- GameMIDlet.frameCount % (viewWidth + 50), cameraY + 109, 36, (byte) 0, 0);
				break;
			case 7:
				drawTileRow(1, cameraY, 100, 0);
				break;
			default:
				DrawQueue.addRect((byte) 1, cameraX, cameraY, viewWidth,
						viewHeight, true, 20, 0, 0);
		}

		if(mapData != null)
		{
			// 地图起始索引
			int startIndex = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
			// Two extra columns and rows cover the partial tiles at both edges when the camera is
			// not tile-aligned.
			int columns = viewWidth / tileWidth + 2;
			for(int column = 0; column < columns; ++column)
			{
				int columnStart = startIndex + column * mapSize[1];
				for(int index = columnStart; index < columnStart + (viewHeight / tileHeight + 2); ++index)
				{
					// The index is range-checked because the extra columns and rows can run past
					// the map edge; -1 marks an empty cell.
					if(index < mapData.length && index >= 0 && mapData[index] != -1)
					{
						byte tile = mapData[index];
						// The low six bits select the tile frame, so at most 64 tile definitions
						// are addressable and every tileTypes lookup masks with 63.
						byte frame = (byte) (tile & 63);
						// X comes from the column (index / mapSize[1]) and Y from the row (index %
						// mapSize[1]).
						int drawX = index / mapSize[1] * tileHeight;
						int drawY = index % mapSize[1] * tileWidth;
						// The top two bits hold the tile transform.
						byte transform = (byte) (mapData[index] >> 6 & 3);
						DrawQueue.addImageRegion(frame + 100, drawX, drawY, 0, 0, tileWidth, tileHeight, 20, transform, 10);
					}
				}
			}
		}

		short[][] items = this.deckItems;
		if(items != null)
		{
			for(int i = 0; i < items.length; ++i)
			{
				// Only items near the visible area are drawn.
				if(items[i][0] <= cameraX + viewWidth
						&& items[i][0] + 150 >= cameraX)
				{
					// 值 / 10 选择图层，值 % 10 选择翻转
					int layerValue = items[i][3] / 10;
					boolean mirrored = items[i][3] % 10 != 0;
					switch(items[i][2])
					{
						// Types 3 and 8 are drawn from the solid block table.
						case 3:
						case 8:
							break;
						default:
							// tileFrames has nine entries, so item types must be in 0..8; a layer
							// value of 0 draws below depth 100, anything else above.
							DrawQueue.addImage(tileFrames[items[i][2]], items[i][0], items[i][1], 36, mirrored ? (byte) 1 : (byte) 0, 100 + (layerValue == 0
									? -10 : 10));
							break;
					}
				}
			}

			if(solids != null)
			{
				for(int i = 0; i < solids.length; ++i)
				{
					if(solids[i][0] <= cameraX
							+ viewWidth
							&& solids[i][0] + 150 >= cameraX)
					{
						int solidLayer = solids[i][3] / 10;
						switch(solids[i][2])
						{
							case 3:
								// Solid images are drawn offset from the snapped box so they line
								// up with the grid-aligned collision area.
								DrawQueue.addImage(tileFrames[solids[i][2]], solids[i][0] - 8, solids[i][1] - 5, 36, (byte) 0, 100 + (solidLayer == 0
										? -10 : 10));
								break;
							case 8:
								DrawQueue.addImage(tileFrames[solids[i][2]], solids[i][0], solids[i][1] + 50, 36, (byte) 0, 110);
						}
					}
				}
			}
		}

		if(offsets != null)
		{
			int shakeX = 0;
			int shakeY = 0;
			for(int i = 0; i < offsets.length; ++i)
			{
				switch(offsets[i][2])
				{
					case 0:
					case 1:
						// 水平
						shakeX = GameMIDlet.frameCount % 4 / 2 == 0 ? 2 : 0;
						shakeY = 0;
						break;
					case 2:
					case 3:
						// Vertical
						shakeY = GameMIDlet.frameCount % 4 / 2 == 0 ? 2 : 0;
						shakeX = 0;
						break;
				}
				// The sheet holds 29 x 29 frames side by side; frame n starts at x = n * 29. Even
				// frame pairs shake sideways, odd pairs vertically, 2 pixels every other two
				// frames.
				DrawQueue.addImageRegion(70, offsets[i][0] + shakeX, offsets[i][1] + shakeY, offsets[i][2] * 29, 0, 29, 29, 36, (byte) 0, 100);
			}
		}

		if(movers != null)
		{
			for(int i = 0; i < movers.length; ++i)
			{
				// Track line, then the platform itself.
				DrawQueue.addLine((byte) 3, platforms[i][0], platforms[i][1], platforms[i][2], platforms[i][3], 36, 0, 100);
				DrawQueue.addImage(51, movers[i][0], movers[i][1] + 19, 36, (byte) 0, 100);
			}
		}
	}

	/**
	 * Moves the camera towards the target, by at most 100 pixels per axis and call, and keeps it inside the map.
	 */
	public final void centerCamera(int targetX, int targetY, boolean moving)
	{
		// The target is held 100 pixels from the left edge while moving and 75 when not;
		// vertically it is held 116 pixels below the top.
		int offset = moving ? 100 : 75;

		// Jumps larger than 100 pixels are spread over several calls, 100 pixels at a time.
		if(Math.abs(targetX - cameraX - offset) > 100)
		{
			if(targetX - cameraX - offset >= 100)
			{
				cameraX += 100;
			}
			else
			{
				cameraX -= 100;
			}
		}
		else
		{
			cameraX = (short) (targetX - offset);
		}

		cameraX = (short) Math.max(cameraX, 0);
		// The upper clamp is applied last, so a map narrower than the view ends with a negative
		// camera X.
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
		if(Math.abs(targetY - cameraY - 116) > 100)
		{
			if(targetY - cameraY - 116 >= 100)
			{
				cameraY += 100;
			}
			else
			{
				cameraY -= 100;
			}
		}
		else
		{
			// Directly position the vertical camera.
			cameraY = (short) (targetY - 116);
		}

		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * 立即将摄影机居中到目标，无平滑过渡
	 */
	public final void snapCamera(int targetX, int targetY, boolean moving)
	{
		int offset = moving ? 100 : 75;

		cameraX = (short) (targetX - offset);
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);

		cameraY = (short) (targetY - 116);
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * Checks whether the point is free of solid blocks and gates and its tile allows it (bit 13).
	 */
	public final boolean isPassableBelow(int x, int y)
	{
		if(inSolid(x, y))
		{
			return false;
		}
		else if(GameLevel.touchesGate(x, y))
		{
			return false;
		}
		else if(tileAt(x, y) != -1 && !DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 13))
		{
			// 地块类型第13位为 false = 碰撞
			return false;
		}

		return true;
	}

	/**
	 * 检查一个点是否位于任何实体类型的方块内部
	 * <p>
	 * Only solid records of type 3 or 8 are tested.
	 */
	private boolean inSolid(int x, int y)
	{
		if(solids == null)
		{
			return false;
		}
		else
		{

			// 遍历所有实体方块
			for(int i = 0; i < solids.length; i++)
			{
				if((solids[i][2] == 3 || solids[i][2] == 8) && 
						DrawQueue.boxesOverlap(x, y, solids[i][0], solids[i][1], solids[i][4], solids[i][5]))
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Checks whether the point is free of gates and its tile allows it (bit 14).
	 */
	public final boolean isFreeAbove(int x, int y)
	{
		if(mapData == null)
		{
			return true;
		}
		else if(GameLevel.touchesGate(x, y))
		{
			return false;
		}
		else if(tileAt(x, y) != -1 && !DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 14))
		{
			return false;
		}

		return true;
	}

	/**
	 * Checks whether a box of the given width and height 5 touches the top of a moving platform,
	 * and stores the platform's top Y and movement.
	 */
	public final boolean checkMoverHit(int x, int y, int width)
	{
		if(movers != null)
		{
			for(int i = 0; i < movers.length; ++i)
			{
				// Only the 10-pixel strip starting 10 pixels below the platform top, 48 pixels
				// wide, counts as a hit.
				if(DrawQueue.rectsOverlap(x, y, width, 5, movers[i][0], movers[i][1] + 10, 48, 10))
				{
					platformY = (short) (movers[i][1] - 1);
					// Movement is carried over only while the platform is in state 1; during its
					// pause the rider gets zero movement.
					if(movers[i][3] == 1)
					{
						moveX = (byte) (movers[i][4] * movers[i][6]);
						moveY = (byte) (movers[i][5] * movers[i][8]);
					}
					else
					{
						moveX = 0;
						moveY = 0;
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether the tile at the point has type bit 12 set.
	 */
	public final boolean isLedge(int x, int y)
	{
		if(mapData == null)
		{
			return false;
		}
		else if(tileAt(x, y) == -1)
		{
			return false;
		}
		else if(DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 12))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the tile at the point has type bit 9 set.
	 * <p>
	 * 类似 isType12At。
	 */
	public final boolean isObstacle(int x, int y)
	{
		if(mapData == null)
		{
			return false;
		}
		else if(tileAt(x, y) == -1)
		{
			return false;
		}
		else if(DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 9))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the point is clear of solid blocks and lamps and its tile allows it (bit 15).
	 */
	public final boolean isPassable(int x, int y)
	{
		if(mapData == null)
		{
			return true;
		}
		else if(inSolid(x, y) || GameLevel.touchesLamp(x, y))
		{
			return false;
		}
		else if(tileAt(x, y) == -1 || DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 15))
		{
			// 地块类型第15位为 true = 允许通行。
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the tile at the point has type bit 10 or 11 set.
	 */
	public final boolean isType10Or11At(int x, int y)
	{
		if(mapData == null)
		{
			return false;
		}
		else if(tileAt(x, y) == -1)
		{
			return false;
		}
		else if (!DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63],(byte) 11) && 
				!DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 10))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Checks whether the tile at the point has type bit 10 set.
	 */
	public final boolean isLadder(int x, int y)
	{
		if(mapData == null)
		{
			return false;
		}
		else if(tileAt(x, y) == -1)
		{
			return false;
		}
		else if(DrawQueue.isBitSet(tileTypes[tileAt(x, y) & 63], (byte) 10))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the tile value at a world coordinate, or -1 outside the map.
	 */
	private byte tileAt(int worldX, int worldY)
	{
		int index;
		// The same column-major formula as in render; negative coordinates give a negative index
		// and return -1.
		if((index = worldX / tileWidth * mapSize[1] + worldY / tileHeight) >= 0
				&& index < mapData.length)
		{
			return mapData[index];
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Draw a repeated background row.
	 * 
	 * @param parallax scroll rate in percent of the camera X.
	 */
	private static void drawTileRow(int imageId, int y, int parallax, int reserved)
	{
		int width = DrawQueue.getImage(imageId).getWidth();
		int count = viewWidth / width + 2;
		// Percent parallax: camera X 300 at 80 percent gives 300 * 80 * 10 / 1000 = 240.
		int startX = cameraX * parallax * 10 / 1000;

		// Advances startX by whole image widths until it is less than one width left of the
		// camera, so the row covers the view.
		for(; cameraX - startX >= width; startX += width)
		{
		}

		for(int i = 0; i < count; ++i)
		{
			DrawQueue.addImage(imageId, startX + i * width, y, 20, (byte) 0, 0);
		}

	}

	/**
	 * 更新所有移动平台的位置：状态 1 = 移动中，到达步数极限后折返并进入状态 2 停顿 10 帧。
	 */
	public final void updateMovers()
	{
		if(movers != null)
		{
			// 遍历所有移动实体
			for(int i = 0; i < movers.length; ++i)
			{
				switch(movers[i][3])
				{
					case 1:
						// When the step counter reaches the limit, both directions flip and the
						// platform pauses; the pause ends after 10 updates.
						if(movers[i][2] == movers[i][7])
						{
							movers[i][6] = (short) (-movers[i][6]);
							movers[i][8] = (short) (-movers[i][8]);
							movers[i][2] = 0;
							movers[i][3] = 2;
						}
						else
						{
							// Each step moves by speed times direction; with speed 4 and limit 22
							// the platform travels 88 pixels per leg.
							movers[i][0] += movers[i][4] * movers[i][6];
							movers[i][1] += movers[i][5] * movers[i][8];
							++movers[i][2];
						}
						break;
					case 2:
						if(++movers[i][2] >= 10)
						{
							movers[i][2] = 0;
							movers[i][3] = 1;
						}
				}
			}
		}
	}

	/**
	 * 加载 .dat 地图文件
	 */
	private void loadMap(String fileName)
	{
		mapData = null;
		tileTypes = null;
		DataInputStream stream = new DataInputStream(this.getClass()
				.getResourceAsStream("/mapDat/" + fileName));

		try
		{
			// Map width in tiles.
			mapSize[0] = DrawQueue.toUnsigned(stream.readByte());
			// Map height in tiles.
			mapSize[1] = DrawQueue.toUnsigned(stream.readByte());
			tileWidth = stream.readByte();
			tileHeight = stream.readByte();
			// ========== 地图数据 ==========
			mapData = new byte[mapSize[0] * mapSize[1]];
			stream.readFully(mapData);

			short count = stream.readShort();
			tileNames = new String[count];
			tileTypes = new short[count];

			// Tile definitions: name and type bits.
			for(int i = 0; i < count; ++i)
			{
				byte length = stream.readByte();
				// A negative length byte makes this allocation throw, which is not an IOException
				// and is not caught here.
				byte[] bytes = new byte[length];
				stream.readFully(bytes);
				tileNames[i] = new String(bytes);
				tileTypes[i] = stream.readShort();
			}
			stream.close();

		}
		catch (IOException e)
		{
			// Any failure leaves the fields read so far, with later tables possibly still null.
			e.printStackTrace();
		}

	}
}

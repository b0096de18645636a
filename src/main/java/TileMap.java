/**
 * Holds a grid of byte tiles for each of several layers, plus gameplay attributes that are read
 * and written through numeric property codes. The constructor sizes the per-layer arrays to the
 * layer count. initLayer must run for a layer before setTile, because it allocates that layer's
 * cells and makes it the current layer. setTile always writes into the layer most recently passed
 * to initLayer. getProperty answers only a subset of the codes that setProperty accepts.
 */
public class TileMap {
  public short id;
  
  public byte stage;
  
  public byte layerCount;
  
  public byte tileWidth;
  public byte tileHeight;
  
  public byte currentLayer;
  
  public byte[] layerTileWidths;
  public byte[] layerTileHeights;
  
  public byte[][] layerTiles;
  
  public short[][] spriteWidths;
  public short[][] spriteHeights;
  
  public short scriptId;
  public short nearRange;
  
  public boolean visible;
  public boolean fullDetail;
  public boolean solid;
  
  public short offsetX;
  public short offsetY;
  
  public short speed;
  
  public short priority;
  
  public short nearHitChance;
  
  public boolean targetable;
  public boolean damagesPlayer;
  
  public short health;
  public short shootingRange;
  
  public short originX;
  public short farHitChance;
  
  public short damage;
  
  public boolean active;

  public TileMap(int id, int layers, int unused, int scriptId) {
    // Initialize map properties
    this.id = (short) id;
    this.layerCount = (byte) layers;
    this.layerTileWidths = new byte[layers];
    this.layerTileHeights = new byte[layers];
    this.layerTiles = new byte[layers][];
    this.spriteWidths = new short[layers][];
    this.spriteHeights = new short[layers][];
    this.currentLayer = 0;
    this.scriptId = (short) scriptId;
    this.visible = true;
    this.solid = true;
    // Distance default used until property code 115 replaces it.
    this.nearRange = 64;
    this.targetable = false;
    this.damagesPlayer = false;
    this.fullDetail = false;
    this.offsetX = 0;
    this.stage = 0;
    this.offsetY = 0;
    this.speed = 0;
    this.priority = 0;
    this.nearHitChance = 0;
    this.active = true;
  }

  public void initLayer(int layerIndex, int tileWidth, int tileHeight) {
    // Initialize a tile layer
    currentLayer = (byte) layerIndex;
    layerTileWidths[currentLayer] = (byte) tileWidth;
    layerTileHeights[currentLayer] = (byte) tileHeight;
    // A layer's cells live in one flat array of width times height entries, so a 3 by 4 layer gets
    // 12 cells.
    layerTiles[currentLayer] = new byte[tileWidth * tileHeight];
    
    // Initialize tiles to -1 (empty)
    for (int i = 0; i < tileWidth * tileHeight; i++) {
      // The value -1 marks a cell with no tile. Any cell never passed to setTile stays empty.
      layerTiles[currentLayer][i] = (byte)-1;
    }
    
    // Sprite size arrays hold one entry per cell and use the same flat layout as the tile array.
    spriteWidths[currentLayer] = new short[tileWidth * tileHeight];
    spriteHeights[currentLayer] = new short[tileWidth * tileHeight];
    
    // Set current layer properties
    this.tileWidth = layerTileWidths[currentLayer];
    // These mirror the dimensions of the most recently initialized layer and change on each
    // initLayer call.
    this.tileHeight = layerTileHeights[currentLayer];
  }

  /**
   * Cells are stored column by column at x * height + y. For a layer 4 tall, cell (2,1) lands at
   * index 9.
   */
  public void setTile(int x, int y, byte tileIndex) {
    // Set a tile in the current layer
    layerTiles[currentLayer][x * layerTileHeights[currentLayer] + y] = tileIndex;
  }

  public void setProperty(int property, short value) {
    // Set various properties of the tile map
    switch (property) {
      case 96:
        // Only the value 1 turns a flag on, so 0 or 2 both turn it off. Codes not listed here are
        // ignored.
        visible = (value == 1);
        break;
      case 98:
        solid = (value == 1);
        break;
      case 100:
        targetable = (value == 1);
        break;
      case 101:
        damagesPlayer = (value == 1);
        break;
      case 123:
        speed = value;
        break;
      case 109:
        fullDetail = (value == 1);
        break;
      case 115:
        nearRange = value;
        break;
      case 124:
        priority = value;
        break;
      case 125:
        nearHitChance = value;
        break;
      case 111:
        active = (value == 1);
        break;
      case 122:
        offsetY = value;
        break;
      case 112:
        offsetX = value;
        break;
      case 104:
        originX = value;
        break;
      case 105:
        farHitChance = value;
        break;
      case 103:
        shootingRange = value;
        break;
      case 102:
        health = value;
        break;
      case 106:
        damage = value;
        break;
    }
  }

  public int getProperty(int property) {
    // Get various properties of the tile map
    switch (property) {
      case 124:
        return priority;
      case 125:
        return nearHitChance;
      case 122:
        return offsetY;
      case 112:
        return offsetX;
      case 103:
        return shootingRange;
      case 102:
        return health;
      case 123:
        return speed;
    }
    // Codes that getProperty does not list, including flag codes such as 96, read back as 0.
    return 0;
  }
}

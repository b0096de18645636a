/**
 * Holds per-layer tile grids plus display settings that are read and written by numeric property
 * codes.
 */
public class TileMap {
  public short mapWidth;
  
  public byte status;
  
  public byte layerCount;
  
  public byte tileWidth;
  public byte tileHeight;
  
  public byte currentLayer;
  
  public byte[] layerTileWidths;
  public byte[] layerTileHeights;
  
  public byte[][] layerTiles;
  
  public short[][] layerData;
  public short[][] layerFlags;
  
  public short scale;
  public short pixelSize;
  
  public boolean visible;
  public boolean looping;
  public boolean enabled;
  
  public short offsetX;
  public short offsetY;
  
  public short speed;
  
  public short priority;
  
  public short alpha;
  
  public boolean mirrored;
  public boolean animated;
  
  public short posX;
  public short posY;
  
  public short originX;
  public short originY;
  
  public short zoom;
  
  public boolean active;

  /**
   * Widths, counts and sizes are stored in bytes and shorts, so larger arguments wrap when cast.
   */
  public TileMap(int width, int layers, int tileWidth, int tileHeight) {
    // Initialize map properties
    this.mapWidth = (short) width;
    this.layerCount = (byte) layers;
    this.layerTileWidths = new byte[layers];
    this.layerTileHeights = new byte[layers];
    this.layerTiles = new byte[layers][];
    this.layerData = new short[layers][];
    this.layerFlags = new short[layers][];
    this.currentLayer = 0;
    // The scale takes the tile height argument.
    this.scale = (short) tileHeight;
    this.visible = true;
    this.enabled = true;
    this.pixelSize = 64;
    this.mirrored = false;
    this.animated = false;
    this.looping = false;
    this.offsetX = 0;
    this.status = 0;
    this.offsetY = 0;
    this.speed = 0;
    this.priority = 0;
    this.alpha = 0;
    this.active = true;
  }

  /**
   * Makes this layer current, so later setTile calls write into it until another layer is
   * initialised.
   */
  public void initLayer(int layerIndex, int tileWidth, int tileHeight) {
    // Initialize a tile layer
    currentLayer = (byte) layerIndex;
    layerTileWidths[currentLayer] = (byte) tileWidth;
    layerTileHeights[currentLayer] = (byte) tileHeight;
    // One cell per tile, e.g. 8 by 6 gives 48 entries.
    layerTiles[currentLayer] = new byte[tileWidth * tileHeight];
    
    // Initialize tiles to -1 (empty)
    for (int i = 0; i < tileWidth * tileHeight; i++) {
      // A value of -1 marks a cell with no tile.
      layerTiles[currentLayer][i] = (byte)-1;
    }
    
    layerData[currentLayer] = new short[tileWidth * tileHeight];
    layerFlags[currentLayer] = new short[tileWidth * tileHeight];
    
    // Set current layer properties
    this.tileWidth = layerTileWidths[currentLayer];
    this.tileHeight = layerTileHeights[currentLayer];
  }

  /**
   * Cells are stored column by column: with a layer height of 6, tile (2, 3) lands at index 15.
   */
  public void setTile(int x, int y, byte tileIndex) {
    // Set a tile in the current layer
    layerTiles[currentLayer][x * layerTileHeights[currentLayer] + y] = tileIndex;
  }

  /**
   * Boolean properties are true only for the value 1. Any other value gives false, and unknown
   * codes are ignored.
   */
  public void setProperty(int property, short value) {
    // Set various properties of the tile map
    switch (property) {
      case 96:
        visible = (value == 1);
        break;
      case 98:
        enabled = (value == 1);
        break;
      case 100:
        mirrored = (value == 1);
        break;
      case 101:
        animated = (value == 1);
        break;
      case 123:
        speed = value;
        break;
      case 109:
        looping = (value == 1);
        break;
      case 115:
        pixelSize = value;
        break;
      case 124:
        priority = value;
        break;
      case 125:
        alpha = value;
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
        originY = value;
        break;
      case 103:
        posY = value;
        break;
      case 102:
        posX = value;
        break;
      case 106:
        zoom = value;
        break;
    }
  }

  /**
   * Only numeric properties can be read back. Boolean and unlisted codes return 0.
   */
  public int getProperty(int property) {
    // Get various properties of the tile map
    switch (property) {
      case 124:
        return priority;
      case 125:
        return alpha;
      case 122:
        return offsetY;
      case 112:
        return offsetX;
      case 103:
        return posY;
      case 102:
        return posX;
      case 123:
        return speed;
    }
    return 0;
  }
}

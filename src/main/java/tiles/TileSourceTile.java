package tiles;

/** A folder of tile files named <path>/<z>/<x>_<y>.<format>. */
public class TileSourceTile {
    private final String path;

    public TileSourceTile(String path) {
        this.path = path;
    }

    public String getTilePath(int z, int x, int y, String format) {
        return this.path + "/" + z + "/" + x + "_" + y + "." + format;
    }
}

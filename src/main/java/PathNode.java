/**
 * Search grid cell whose parent chain traces a found path back to its start.
 */
public final class PathNode
{
  public int col;
  public int row;
  public PathNode parent;

  public PathNode(Character owner, int col, int row, PathNode parent)
  {
    this.col = col;
    this.row = row;
    this.parent = parent;
  }
}

/*
 * Lifecycle contract the MIDlet calls on each hosted game: show, hide, destroy.
 */
package SellaNia;

public abstract interface Screen
{
  public abstract void show();
  
  public abstract void hide();
  
  public abstract void destroy();
}

/*
 * Lays out a horizontal row of WrappedText widgets and TextMarkup items and paints them left to
 * right, each centred vertically in the row. It keeps the row's combined width and the tallest
 * item's height. Each addition copies the items into an array one longer. Only addWidget advances
 * count, which paintRow and toString use to tell whether the row holds widgets, and paintRow
 * expects at least one item to have been added.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemRow
{
  static
  {
    MultiME.classLoaded("OOO00O");
  }
  public int width;
  public int height;
  public Object[] items;
  /**
   * Number of WrappedText items added; addItem leaves it unchanged.
   */
  public int count;

  public final void addWidget(WrappedText w)
  {
    if (this.items==null)
    {
      this.items=new Object[1];
      this.items[0]=w;
      this.height=w.textHeight;
      this.width=w.textWidth;
      this.count=1;
    }
    else
    {
      Object[] arr=new Object[this.items.length+1];
      System.arraycopy(this.items,0,arr,0,this.items.length);
      arr[this.items.length]=w;
      if (this.height<w.textHeight)
        this.height=w.textHeight;
      // Each widget after the first adds 2 pixels, matching paintRow's 1-pixel gaps on each side
      // of a widget.
      this.width+=w.textWidth+2;
      this.items=arr;
      this.count+=1;
    }
  }

  public final void addItem(TextMarkup w)
  {
    if (this.items==null)
    {
      this.items=new Object[1];
      this.items[0]=w;
      this.height=w.lineHeight;
      this.width=w.lineWidth;
    }
    else
    {
      Object[] arr=new Object[this.items.length+1];
      System.arraycopy(this.items,0,arr,0,this.items.length);
      arr[this.items.length]=w;
      if (this.height<w.lineHeight)
        this.height=w.lineHeight;
      this.width+=w.lineWidth;
      this.items=arr;
    }
  }

  public final void paintRow(Graphics g,int x,int y,int colors,boolean fast)
  {
    // A row holding a single widget is drawn alone, centred on the screen when its align is 'c'.
    if (this.items.length==1)
    if (this.count==1)
    {
      WrappedText w=(WrappedText)this.items[0];
      if (w.align=='c')
        x=GameContext.screenWidth/2-w.textWidth/2;
      w.paint(g,x,y+this.height/2-w.textHeight/2,colors,fast);
      return;
    }
    // Otherwise each item advances x by its width, and widgets get 1 pixel before and after.
    for (int i=0;i<this.items.length;i++)
    {
      if ((this.items[i] instanceof WrappedText))
      {
        x++;
        WrappedText w=(WrappedText)this.items[i];
        w.paint(g,x,y+this.height/2-w.textHeight/2,colors,fast);
        x+=w.textWidth+1;
      }
      else
      {
        TextMarkup m=(TextMarkup)this.items[i];
        m.drawText(g,57,x,y+this.height/2-m.lineHeight/2,false);
        x+=m.lineWidth;
      }
    }
  }

  public final String toString()
  {
    if (this.count>0)
    {
      StringBuffer str=new StringBuffer();
      // Only widget text is joined; TextMarkup items add nothing.
      for (int i=0;i<this.items.length;i++) {
        if ((this.items[i] instanceof WrappedText))
          str.append(((WrappedText)this.items[i]).toString());
      }
      return str.toString();
    }
    return "";
  }

  public static void staticSuperCleaningRoutine()
  {
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("OOO00O");
  }
}

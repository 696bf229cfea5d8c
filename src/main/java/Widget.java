import javax.microedition.lcdui.Graphics;

/**
 * The Widget class is the base class for the drawable UI objects.
 */
public abstract class Widget 
{   		
	public int state = 0;
	
	public abstract void drawContent(int x, int y, int w, int h, Graphics g);
	
	public void onAttach() 
	{
		
	}
	
	public void onDetach()
	{
		
	}
	
	public void onUpdate()
	{
		
	}
		
	public boolean isVisible() 
	{
		// Default is invisible, so the base paint draws nothing until a subclass overrides this.
		return false;
	}
	
	public void paint(Form3 panel, Animatable animatable, long tick, Region updateRegion)
	{
		if(isVisible()){
			paintInto(updateRegion, panel, animatable, 0, 0, 0 ,0);
		}
	}

	
	protected void paintInto(
			Region r, 
			Form3 panel,
			Animatable animatable,
			int dx0,
			int dx1,
			int dy0,
			int dy1)
		{
			if (animatable != null) {
				// Width grows by the dx1 - dx0 shift and height by dy1 - dy0. For example, dx0=2,
				// dx1=5, width 40 gives 43. paint passes all zeros, which is exactly the animatable's
				// own size.
				animatable.invalidate(
						this,
						null,
						r,
						dx0,
						dy0,
						dx1 - dx0 + animatable.width,
						animatable.height
								- dy0
								+ dy1);
			}
			else {
				// Without an animatable, the whole panel content area is invalidated.
				r.addRect(0, 0, panel.getWidth(), panel.contentHeight());
			}

		}
}

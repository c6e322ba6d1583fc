/*
 * Draws a picture from the Catalina home directory centred in an AWT panel, loading it on the
 * first paint into a static field that every instance shares.
 */
package org.evmevan.tomcat;

import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.File;

public class ConsoleFrame extends Panel 
{
	private static Image tomcatImage = null;

	public ConsoleFrame()
	{
		super();
		setBackground(Color.white);
	}

	public void paint(java.awt.Graphics graphics) 
	{
		if (tomcatImage == null) 
  		{
			tomcatImage = Toolkit.getDefaultToolkit().getImage(new File(Console.getCatalinaHome() + "\\" + "tomcatforeclipse.png").getAbsolutePath());
  		}
		// For a panel 304 wide and an image 200 wide, x is 152 minus 100, which is 52.
		graphics.drawImage(tomcatImage, (this.getSize().width / 2) - (tomcatImage.getWidth(this) / 2), (this.getSize().height / 2) - (tomcatImage.getHeight(this) / 2), this);
	}
}

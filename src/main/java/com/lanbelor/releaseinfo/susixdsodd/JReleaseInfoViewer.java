/*
 * Instantiates the given release-info class through its no-argument constructor and shows its ten
 * values, either printed to standard output or in a read-only Swing text window. Both outputs come
 * from the same name-to-value map, written out as "name: value" lines. Adding an entry to values()
 * therefore changes both outputs.
 */
package com.lanbelor.releaseinfo.susixdsodd;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the values of a release-info class, as text on standard output or in a window.
 */
public class JReleaseInfoViewer {

  /**
   * Created once in the constructor. Each text() call reads its getters again rather than caching
   * the values.
   */
  private final ReleaseInfo info;

  /**
   * A missing or inaccessible no-argument constructor, or an exception thrown inside it, makes
   * this constructor throw, so no viewer is built.
   */
  public JReleaseInfoViewer( Class<? extends ReleaseInfo> releaseInfoClass ) throws Exception {
    info = releaseInfoClass.getDeclaredConstructor().newInstance();
  }

  private Map<String, Object> values() {
    // LinkedHashMap keeps insertion order, so the lines appear in the order of these puts. A null
    // getter result is kept and later appended as the text "null".
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    values.put( "Project", info.getProject() );
    values.put( "Version", info.getVersion() );
    values.put( "Build number", info.getBuildNumber() );
    values.put( "Build date", info.getBuildDate() );
    values.put( "Build time stamp", info.getBuildTimeStamp() );
    values.put( "Build host", info.getBuildHost() );
    values.put( "Company", info.getCompany() );
    values.put( "Copyright", info.getCopyright() );
    values.put( "Mail", info.getMail() );
    values.put( "Home", info.getHome() );
    return values;
  }

  private String text() {
    StringBuilder sb = new StringBuilder();
    for ( Map.Entry<String, Object> value : values().entrySet() ) {
      // Each entry becomes one line ending in the platform separator, for example "Project: x"
      // followed by a newline on Unix.
      sb.append( value.getKey() ).append( ": " ).append( value.getValue() ).append( System.lineSeparator() );
    }
    return sb.toString();
  }

  /**
   * Prints each value on its own line, with its name.
   */
  public void showText() {
    System.out.print( text() );
  }

  /**
   * Shows the values in a window; closing the window ends the program.
   */
  public void showInfo() {
    // The window is built on the Swing event thread, and this method returns before the window
    // appears.
    SwingUtilities.invokeLater( () -> {
      JTextArea area = new JTextArea( text() );
      area.setEditable( false );
      area.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
      JFrame frame = new JFrame( info.getProject() + " " + info.getVersion() );
      // EXIT_ON_CLOSE calls System.exit when the window is closed, which ends the whole JVM rather
      // than just hiding the frame.
      frame.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
      frame.add( new JScrollPane( area ) );
      // pack sizes the frame to the text area's preferred size before it is centred. A null
      // component centres the frame on the screen.
      frame.pack();
      frame.setLocationRelativeTo( null );
      frame.setVisible( true );
    } );
  }
}

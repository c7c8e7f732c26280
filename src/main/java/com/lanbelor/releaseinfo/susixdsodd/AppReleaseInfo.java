/*
 * Reports fixed build and release metadata through ReleaseInfo's getters, each returning a static
 * field set in the source, and offers a main method that shows it through a viewer.
 */
package com.lanbelor.releaseinfo.susixdsodd;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
  
  /**
   * Fixed instant given as milliseconds since the Unix epoch, shared by every instance.
   */
  private static Date buildDate = new Date(1626335624356L); 
  @Override
  public Date getBuildDate() {
    return buildDate;
  }
  
  
  private static String project = "SusiXdsODD"; 
  @Override
  public String getProject() {
    return project;
  }
  
  
  private static String buildTimeStamp = "2021-07-15T07:52:28Z"; 
  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }
  
  
  private static String copyright = "Example Vendor GmbH."; 
  @Override
  public String getCopyright() {
    return copyright;
  }
  
  
  private static String mail = "office@vendor.example"; 
  @Override
  public String getMail() {
    return mail;
  }
  
  
  private static String version = "4.0.0"; 
  @Override
  public String getVersion() {
    return version;
  }
  
  
  private static String company = "Example Vendor GmbH."; 
  @Override
  public String getCompany() {
    return company;
  }
  
  
  private static String buildHost = "jenkins 203.0.113.68"; 
  @Override
  public String getBuildHost() {
    return buildHost;
  }
  
  
  private static String buildNumber = "1973"; 
  @Override
  public String getBuildNumber() {
    return buildNumber;
  }
  
  
  private static String home = "http://www.vendor.example"; 
  @Override
  public String getHome() {
    return home;
  }
  

  /**
   * The length check keeps an empty argument array from failing on args[0]; only an exact first
   * argument of -t selects showText, and anything else or no argument selects showInfo.
   */
  public static void main( String[] args ) throws Exception {
    if ( args.length != 0 && args[0].equals( "-t" ) ) {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showInfo();
    }
  }
}

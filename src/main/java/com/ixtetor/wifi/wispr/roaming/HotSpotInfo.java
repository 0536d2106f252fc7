/*
 * Holds one access point's SSID, a customer name and an integer priority as a mutable value
 * object. The three constructors differ only in how much they take: when no priority is given it
 * is set to -1, and the SSID-only form also sets the customer name to an empty string.
 */
package com.ixtetor.wifi.wispr.roaming;

public class HotSpotInfo {
  private String strSSID;    //Accesspoint ssid name
  private String strCustomerName; //Customer name
  private int nPriority;
    
  public HotSpotInfo(String strSSID, String strCustomerName, int nPriority)
  {
      this.strCustomerName = strCustomerName;
      this.strSSID = strSSID;
      this.nPriority = nPriority;
  }
  
  public HotSpotInfo(String strSSID, String strCustomerName)
  {
      this.strCustomerName = strCustomerName;
      this.strSSID = strSSID;
      this.nPriority = -1;
  }
  
  public HotSpotInfo(String strSSID)
  {
      this.strCustomerName = "";
      this.strSSID = strSSID;
      this.nPriority = -1;
  }
  
  public String getSSID() {
    return strSSID;
  }
    
  public void setSSID(String strSSID) {
      this.strSSID = strSSID;
  }
  
  public String getCustomerName() {
    return strCustomerName;
  }
    
  public void setCustomerName(String strCustomerName) {
      this.strCustomerName = strCustomerName;
  }
  
  public int getPriority() {
    return nPriority;
  }
    
  public void setPriority(int nPriority) {
      this.nPriority = nPriority;
  }
}

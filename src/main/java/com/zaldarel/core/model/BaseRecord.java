/*
 * Base for records that carry a numeric response code, which stays -1 until set.
 */
package com.zaldarel.core.model;

public class BaseRecord {


  protected int responseCode = -1;

  public   void setResponseCode(int responseCode) { this.responseCode = responseCode; }
  public   int getResponseCode() {return responseCode;}



}

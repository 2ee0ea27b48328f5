package com.moloco.ads;

import com.moloco.ads.http.ResponseHeader;

import java.util.Map;

/**
 * A parsed ad reply: the type, size and timings come from response headers, and the markup comes
 * from the body.
 */
public final class AdsResponse {

  private final String adType;
  final Integer height;
  final Integer width;
  private final Integer responseTime;
  final Integer refreshTime;
  private final String clickThroughUrl;
  String html;

  private static final Integer MIN_REFRESH_TIME = 10000;

  private AdsResponse(String adType, String height,
                      String width, String responseTime, String refreshTime,
                      String clickThroughUrl) {
    this.adType = adType;
    this.height = Integer.parseInt(height);
    this.width = Integer.parseInt(width);
    this.responseTime = Integer.parseInt(responseTime);
    // The header is in seconds and is stored in milliseconds with a floor of 10 seconds. For
    // example, "30" becomes 30000, and "5" or "0" becomes 10000.
    this.refreshTime = Math.max(Integer.parseInt(refreshTime) * 1000, MIN_REFRESH_TIME);
    this.clickThroughUrl = clickThroughUrl;
  }

  /**
   * A missing or non-numeric height, width, response-time or refresh-time header makes
   * Integer.parseInt throw NumberFormatException.
   */
  public static AdsResponse parse(Map<String, String> headers, byte[] data) {
    final String adType = headers.get(ResponseHeader.X_AdType.headerName);
    final String height = headers.get(ResponseHeader.X_Height.headerName);
    final String width = headers.get(ResponseHeader.X_Width.headerName);
    final String refreshTime = headers.get(ResponseHeader.X_RefreshTime.headerName);
    final String responseTime = headers.get(ResponseHeader.X_ResponseTime.headerName);
    final String clickThroughUrl = headers.get(ResponseHeader.X_ClickThrough.headerName);

    AdsResponse response = new AdsResponse(adType, height, width, responseTime, refreshTime, clickThroughUrl);
    // The body is decoded with the platform default charset.
    response.html = new String(data);
    return response;
  }

  @Override
  public String toString() {
    return "AdsResponse{"
            + "adType='" + adType + '\'' +
            ", height='" + height + '\'' +
            ", width='" + width + '\'' +
            ", responseTime='" + responseTime + '\'' +
            ", refreshTime='" + refreshTime + '\'' +
            ", clickThroughUrl='" + clickThroughUrl + '\'' +
            '}';
  }


}

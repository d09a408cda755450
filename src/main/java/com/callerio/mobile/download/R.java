package com.callerio.mobile.download;

public final class R {
  private R() {}
}

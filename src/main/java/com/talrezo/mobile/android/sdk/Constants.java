package com.talrezo.mobile.android.sdk;

public final class Constants
{
  public enum EventType
  {
    /**
     * Ids are not contiguous: 0–4 are lifecycle events, 101/111/121 are user events, and 10000 is
     * the error. Send getID, not ordinal.
     */
    SESSION_START("SESSION_START", 0),
    ACT_RESUME("ACT_RESUME", 1),
    ACT_PAUSE("ACT_PAUSE", 2),
    SESSION_END("SESSION_END", 3),
    ACT_CREATE("ACT_CREATE", 4),
    USER_ACC_LONG("USER_ACC_LONG", 101),
    USER_BEGIN_LONG("USER_BEGIN_LONG", 111),
    USER_END_LONG("USER_END_LONG", 121),
    ERROR_EVENT("ERROR_EVENT", 10000);

    private final int id;
    private final String value;

    private EventType(String value, int id)
    {
      this.value = value;
      this.id = id;
    }

    public final int getID()
    {
      return this.id;
    }

    public final String toString()
    {
      return this.value;
    }
  }
}

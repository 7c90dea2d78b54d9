package com.braratra.bestbirdringtone;

// No screen of its own: the targets of its callbacks (Audio614460$16..19) all stand in Audio614459.
public class Audio614460 extends Audio614459 {}

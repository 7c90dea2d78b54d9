package com.braratra.bestbirdringtone;

// No screen of its own: the targets of its callbacks (Audio614460_TrackInfo*) all stand in Audio614459.
public class Audio614460 extends Audio614459 {}

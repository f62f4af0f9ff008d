package com.jallatix.sdk.track;

/** AdView makes one of these before it builds a report; it holds nothing. */
public final class TrackBuilder {
}

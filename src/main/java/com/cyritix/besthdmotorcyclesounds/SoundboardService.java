package com.cyritix.besthdmotorcyclesounds;

/** The soundboard screen's player: an AudioService with its own actions. */
public class SoundboardService extends AudioService {
  @Override
  protected String getActionPrefix() {
    return "com.cyritix.besthdmotorcyclesounds.soundboard.action.";
  }
}

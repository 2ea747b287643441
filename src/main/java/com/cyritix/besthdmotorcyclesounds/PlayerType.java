package com.cyritix.besthdmotorcyclesounds;

/** How audio reaches the player: streamed from its source, or from a downloaded file. */
public enum PlayerType {
  STREAM, DOWNLOAD
}

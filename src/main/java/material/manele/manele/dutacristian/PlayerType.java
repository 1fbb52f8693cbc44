package material.manele.manele.dutacristian;

/**
 * How the player gets its audio. This app only streams (or plays assets and cached files directly).
 */
public enum PlayerType {
  STREAM
}

package jp.elteren.musicplayer;

public final class R { private R() {} }

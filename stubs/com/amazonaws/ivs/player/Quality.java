// Stand-in for the video player SDK (a native renderer that can't run here): only what LiveActivity uses.
package com.amazonaws.ivs.player;

public class Quality
{
}

// Stand-in for com.intel.inde.mp.domain.graphics.IEglUtil of the Intel INDE Media Pack, which is
// not available here: the library's OpenGL ES helper that effects are built with. The stand-in
// engine draws on Bitmaps instead of GL textures, so it has no members.
package com.intel.inde.mp.domain.graphics;

public interface IEglUtil {
}

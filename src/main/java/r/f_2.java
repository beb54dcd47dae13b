package r;

/**
 * r0, s0 and t0 use -1 to mean unset. Mode v0 1 uses anchor J and the left/right sides, and mode 0
 * uses K and top/bottom.
 */
public class f_2 extends d_2 {

  public float r0 = -1.0F;
  public int s0 = -1;
  public int t0 = -1;

  public f_2() {
    // u0 is already K here, because field initializers run before the constructor body.
    v0 = 0;
    S.clear();
    S.add(u0);
    int len = R.length;
    // Every slot of R points at the single anchor u0.
    for (int i = 0; i < len; i++) {
      R[i] = u0;
    }
  }

  public c u0 = K;
  public int v0;
  public boolean w0;

  @Override
  public boolean D() {
    return w0;
  }

  @Override
  public boolean E() {
    return w0;
  }

  @Override
  public void U(p.d_2 system, boolean optimize) {
    if (V == null) {
      return;
    }
    int position = system.o(u0);
    // Mode 1 writes the solved position to a0 and takes the parent's l(). Mode 0 writes it to b0
    // and takes the parent's u().
    if (v0 == 1) {
      a0 = position;
      b0 = 0;
      N(V.l());
      S(0);
    } else {
      a0 = 0;
      b0 = position;
      S(V.u());
      N(0);
    }
  }

  /**
   * Fixes the anchor at value. d() applies it once and then clears w0.
   */
  public void V(int value) {
    u0.b = value;
    u0.c_3 = true;
    w0 = true;
  }

  public void W(int mode) {
    // Same mode is a no-op, so S and R are rebuilt only on a real change.
    if (this.v0 == mode) {
      return;
    }
    this.v0 = mode;
    S.clear();
    if (this.v0 == 1) {
      u0 = J;
    } else {
      u0 = K;
    }
    S.add(u0);
    int len = R.length;
    for (int i = 0; i < len; i++) {
      R[i] = u0;
    }
  }

  @Override
  public c i(c.a_2 anchorType) {
    // Only the sides matching the current mode return u0. All other anchor types get null.
    switch (anchorType.ordinal()) {
      case 1:
      case 3: {
        if (v0 == 1) {
          return u0;
        }
      }
      break;
      case 2:
      case 4: {
        if (v0 == 0) {
          return u0;
        }
      }
      break;
      default:
        break;
    }
    return null;
  }

  @Override
  public boolean e() {
    return true;
  }

  @Override
  public void d(p.d_2 system, boolean simplify) {
    d_2 container = (e_2) V;
    if (container == null) {
      return;
    }
    c left = container.i(c.a_2.LEFT);
    c right = container.i(c.a_2.RIGHT);
    boolean parentWrapWidth = false;
    if (V != null && V.U[0] == 2) {
      parentWrapWidth = true;
    }
    if (v0 == 0) {
      left = container.i(c.a_2.TOP);
      right = container.i(c.a_2.BOTTOM);
      parentWrapWidth = false;
      if (V != null && V.U[1] == 2) {
        parentWrapWidth = true;
      }
    }
    // A fixed value wins over s0, then t0, then r0.
    if (w0 && u0.c_3) {
      p.g_2 solverVariable = system.l(u0);
      system.e(solverVariable, u0.c());
      if (s0 != -1) {
        if (parentWrapWidth) {
          p.g_2 right_b = system.l(right);
          system.f(right_b, solverVariable, 0, 5);
        }
      } else if (t0 != -1) {
        if (parentWrapWidth) {
          p.g_2 right_b = system.l(right);
          p.g_2 left_b = system.l(left);
          system.f(solverVariable, left_b, 0, 5);
          system.f(right_b, solverVariable, 0, 5);
        }
      }
      w0 = false;
    } else if (s0 != -1) {
      p.g_2 solverVariable = system.l(u0);
      p.g_2 parent_left = system.l(left);
      system.d(solverVariable, parent_left, s0, 8);
      if (parentWrapWidth) {
        p.g_2 right_b = system.l(right);
        system.f(right_b, solverVariable, 0, 5);
      }
    } else if (t0 != -1) {
      p.g_2 solverVariable = system.l(u0);
      p.g_2 right_b = system.l(right);
      // t0 is an offset back from the right/bottom edge, hence the negation.
      system.d(solverVariable, right_b, -t0, 8);
      if (parentWrapWidth) {
        p.g_2 left_b = system.l(left);
        system.f(solverVariable, left_b, 0, 5);
        system.f(right_b, solverVariable, 0, 5);
      }
    } else if (r0 != -1.0F) {
      p.g_2 solverVariable = system.l(u0);
      p.g_2 right_b = system.l(right);
      float percent = r0;
      p.b_2 row = system.m();
      row.d.d(solverVariable, -1.0F);
      row.d.d(right_b, percent);
      // Row: -var + percent*right = 0, so var = percent*right. For example, 0.25 with right at 800
      // gives 200.
      system.c(row);
    }
  }
}

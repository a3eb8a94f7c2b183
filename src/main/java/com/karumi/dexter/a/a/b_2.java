package com.karumi.dexter.a.a;

import com.karumi.dexter.a.e;
import com.karumi.dexter.i_2;
import com.karumi.dexter.k;

import java.util.List;

/**
 * Both callbacks do nothing, so subclasses override only the ones they need.
 */
public class b_2 implements c_2 {

  @Override public void a(i_2 response) {

  }

  @Override public void a(List<e> permissions, k token) {
  }
}

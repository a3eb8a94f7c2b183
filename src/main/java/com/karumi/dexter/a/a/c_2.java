package com.karumi.dexter.a.a;

import com.karumi.dexter.a.e;
import com.karumi.dexter.i_2;
import com.karumi.dexter.k;

import java.util.List;

/**
 * Two callbacks: one takes a response, the other a permission list and a token.
 */
public interface c_2 {

  void a(i_2 response);

  void a(List<e> permissions, k token);
}

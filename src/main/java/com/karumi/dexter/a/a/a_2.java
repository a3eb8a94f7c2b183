package com.karumi.dexter.a.a;

import com.karumi.dexter.a.e;
import com.karumi.dexter.i_2;
import com.karumi.dexter.k;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Forwards each callback to every listener in the collection, in the collection's iteration order.
 */
public class a_2 implements c_2 {

  private final Collection<c_2> a;

  public a_2(Collection<c_2> onDexterPermissionAndToken) {
    this.a = onDexterPermissionAndToken;
  }

  /**
   * The varargs array is wrapped by Arrays.asList as a fixed-size list view.
   */
  public a_2(c_2... onDexterPermissionAndToken) {
    this(Arrays.asList(onDexterPermissionAndToken));
  }

  @Override public void a(i_2 response) {
    for (c_2 listener : a) {
      listener.a(response);
    }
  }

  @Override public void a(List<e> permissions, k token) {
    for (c_2 listener : a) {
      listener.a(permissions, token);
    }
  }
}

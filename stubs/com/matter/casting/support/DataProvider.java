// Stand-in for the Matter casting client's com.matter.casting.support.DataProvider (served by no
// registry here): supplies a value (e.g. the rotating device id) when the casting client asks.
package com.matter.casting.support;

public interface DataProvider<T> {

    T get();
}

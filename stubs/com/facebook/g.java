// Stand-in for Facebook's FacebookCallback under its obfuscated name: a(T) = onSuccess, a() = onCancel, a(i) = onError.
package com.facebook;

public interface g<T> {
    void a(T result);

    void a();

    void a(i error);
}

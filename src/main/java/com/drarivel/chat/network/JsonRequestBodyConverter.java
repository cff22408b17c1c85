package com.drarivel.chat.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import h.b0;
import h.h0;

import i.c_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import k.f_2;

/**
 * Writes request bodies as UTF-8 JSON through the given Gson adapter.
 */
final class JsonRequestBodyConverter<T> implements f_2<T, h0> {
  private static final b0 JSON_MEDIA_TYPE
      = b0.b("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final Gson gson;
  private final TypeAdapter<T> adapter;

  JsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public h0 convert(T value) throws IOException {
    c_2 buffer = new c_2();
    Writer writer = new OutputStreamWriter(buffer.j(), UTF_8);
    JsonWriter jsonWriter = gson.newJsonWriter(writer);
    adapter.write(jsonWriter, value);
    // Closing flushes the writer into the buffer. Without it, the buffered characters would be
    // missing from the body.
    jsonWriter.close();
    return h0.a(JSON_MEDIA_TYPE, buffer.q());
  }
}

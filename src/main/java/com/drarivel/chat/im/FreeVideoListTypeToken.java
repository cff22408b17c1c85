package com.drarivel.chat.im;

import com.drarivel.chat.network.model.FreeVideoInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class FreeVideoListTypeToken extends TypeToken<List<? extends FreeVideoInfo>> {
    FreeVideoListTypeToken() {
    }
}

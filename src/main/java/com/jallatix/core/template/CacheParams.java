package com.jallatix.core.template;

import org.json.JSONObject;

/** The values that go with a template's cache request: a plain JSONObject. */
public final class CacheParams extends JSONObject {
}

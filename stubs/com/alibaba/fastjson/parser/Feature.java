// Stand-in for the JSON library that the project imports (its maker's, not fetched here): parser features.
// The project passes none, so this stand-in has none.
package com.alibaba.fastjson.parser;

public enum Feature {
}

package com.example.m3kaoqin;

/**
 * 保存项 (MainActivity 只建了它的空列表)
 */
public class saves {
}

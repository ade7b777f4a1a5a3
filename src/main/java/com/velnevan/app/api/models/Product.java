package com.velnevan.app.api.models;

/**
 * Named only by ApiService; no screen of this version reads its fields.
 */
public class Product {
}

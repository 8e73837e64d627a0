// Stand-in of Minecraft's EntityAttachment: named points on an entity.
package net.minecraft.world.entity;

public enum EntityAttachment { PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST }

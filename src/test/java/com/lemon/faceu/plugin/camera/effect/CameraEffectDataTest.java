package com.lemon.faceu.plugin.camera.effect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.msgpack.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The effect catalogue survives the msgpack file the effect manager writes and reads back. */
public class CameraEffectDataTest {

    @Test
    public void effectListRoundTripsThroughMsgpack() throws Exception {
        // Every level is filled so the round trip covers the list, its group array and the group's
        // item array.
        CameraEffectData.EffectItem item = new CameraEffectData.EffectItem();
        item.effectId = 42;
        item.name = "cat";
        item.zipUrl = "cat.zip";
        item.displayLength = 5;
        CameraEffectData.EffectGroup group = new CameraEffectData.EffectGroup();
        group.groupId = 7;
        group.version = 3;
        group.items = new CameraEffectData.EffectItem[]{item};
        CameraEffectData.EffectList list = new CameraEffectData.EffectList();
        list.version = 9;
        list.effects = "http://res.example/";
        list.groups = new CameraEffectData.EffectGroup[]{group};

        // as on Android, where msgpack builds its templates by reflection, not by class generation
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        // The property is set before this MessagePack is made so that it applies to it. It stays
        // set for the rest of the JVM, other tests included.
        MessagePack msgpack = new MessagePack();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msgpack.createPacker(out).write(list);
        CameraEffectData.EffectList read = msgpack.read(new ByteArrayInputStream(out.toByteArray()),
                CameraEffectData.EffectList.class);

        assertEquals(9, read.version);
        assertEquals("http://res.example/", read.effects);
        assertEquals(7, read.groups[0].groupId);
        assertEquals(42, read.groups[0].items[0].effectId);
        assertEquals("cat.zip", read.groups[0].items[0].zipUrl);
        // the server type passes into the effect storage unchanged
        assertEquals(12, CameraEffectData.toEffectType(12));
    }
}

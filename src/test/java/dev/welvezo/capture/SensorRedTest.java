package dev.welvezo.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welvezo.Cliente;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorRedTest {

    @TempDir
    Path juego;

    @Test
    void losPaquetesSeSumanPorTipoDeEntidadSoloConElSensorActivo() throws Exception {
        Cliente.arrancar(juego).jugar("play", "chat /summon minecraft:cow ~3 ~ ~",
                "chat /summon minecraft:sheep ~-3 ~ ~", "tick 1");
        List<Entity> todas = Minecraft.getInstance().level.entidades();
        Entity vaca = todas.stream().filter(Cow.class::isInstance).findFirst().orElseThrow();
        Entity oveja = todas.stream().filter(Sheep.class::isInstance).findFirst().orElseThrow();
        List<Packet<?>> llegan = List.of(
                new ClientboundEntityEventPacket(vaca, (byte) 10),
                new ClientboundSetEntityDataPacket(vaca.getId(),
                        List.of(new DataValue<>(0, (byte) 0), new DataValue<>(17, 3))),
                new ClientboundBundlePacket(List.of(new ClientboundEntityEventPacket(oveja, (byte) 10),
                        new ClientboundSetEntityDataPacket(oveja.getId(), List.of(new DataValue<>(16, (byte) 5))))));

        llegan.forEach(Ganchos::paquete);
        assertEquals(Map.of(), SensorRed.resumen().get("paquetes"));

        SensorRed.activar(true);
        llegan.forEach(Ganchos::paquete);
        llegan.forEach(Ganchos::paquete);
        Map<String, Object> r = SensorRed.resumen();
        assertEquals(Map.of("Bundle", 2, "ClientboundEntityEventPacket", 4, "ClientboundSetEntityDataPacket", 4),
                r.get("paquetes"));
        assertEquals(Map.of(
                "minecraft:cow", Map.of("paquetes_datos", 2, "eventos", 2, "ids_de_dato", "[0, 17]",
                        "ids_de_evento", "[10]"),
                "minecraft:sheep", Map.of("paquetes_datos", 2, "eventos", 2, "ids_de_dato", "[16]",
                        "ids_de_evento", "[10]")),
                r.get("por_tipo"));
    }
}

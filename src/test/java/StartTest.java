import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {

    @Test
    public void reachesTheMainMenuThroughTheSoundPrompt() throws Exception {
        Emulator.start();
        assertEquals(56, Emulator.getInt("GameCanvas", "dialogId"));
        ImageIO.write(Emulator.screen(), "png", new File("target/prompt.png"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.getInt("GameCanvas", "screenState"));
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        ImageIO.write(Emulator.screen(), "png", new File("target/menu.png"));
    }
}

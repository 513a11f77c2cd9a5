import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptLeadsToTheMenu() {
        Game.toMainMenu();
        assertEquals(4, Game.state());
    }
}

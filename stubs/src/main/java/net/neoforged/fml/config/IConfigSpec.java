// Stand-in for FML's IConfigSpec: checks, corrects and takes a loaded config.
package net.neoforged.fml.config;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    boolean isCorrect(UnmodifiableCommentedConfig config);

    void correct(CommentedConfig config);

    void acceptConfig(@Nullable ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}

// Stand-in for sbt's plugin API (sbt isn't served here): only what TypescriptCodegenPlugin calls,
// with just enough evaluation that `.value` reads what a build set, plus Def.run, which does sbt's
// part of running a task.
package sbt

import java.io.File

abstract class AutoPlugin {
  def projectSettings: Seq[Def.Setting[?]] = Nil
}

final class Task[T](body: => T) {
  def run(): T = body
}

final case class Glob(pattern: String) {
  def /(segment: String): Glob = Glob(s"$pattern/$segment")
}

extension (file: File) def toGlob: Glob = Glob(file.getPath)

/** A key is known by its id; `scope / key` is a key of its own. */
sealed abstract class Scoped(private[sbt] val id: Any) {
  def /[U](key: SettingKey[U]): SettingKey[U] = new SettingKey[U]((id, key.id))
}

final class SettingKey[T](id: Any) extends Scoped(id) {
  def value: T                          = Def.get[T](id)
  def :=(v: => T): Def.Setting[T]       = Def.Setting(id, _ => v)
}

object SettingKey {
  extension [A](key: SettingKey[Seq[A]]) {
    def +=(v: => A): Def.Setting[Seq[A]]        = Def.Setting(key.id, _.getOrElse(Nil) :+ v)
    def ++=(vs: => Seq[A]): Def.Setting[Seq[A]] = Def.Setting(key.id, _.getOrElse(Nil) ++ vs)
  }
}

final class TaskKey[T](id: Any) extends Scoped(id) {
  def :=(v: => T): Def.Setting[Task[T]] = Def.Setting(id, _ => new Task(v))
}

def settingKey[T](description: String): SettingKey[T] = new SettingKey[T](new Object)
def taskKey[T](description: String): TaskKey[T]       = new TaskKey[T](new Object)

object Def {
  /** Sets the key `id`, given what the settings before it set (None if nothing). */
  final class Setting[T](private[sbt] val id: Any, private[sbt] val init: Option[T] => T)

  final class Initialize[T](private[sbt] val get: () => T)

  object Initialize {
    extension [T](task: Initialize[Task[T]]) def value: T = task.get().run()
  }

  def task[T](body: => T): Initialize[Task[T]] = new Initialize(() => new Task(body))

  private var bound: Map[Any, () => Any] = Map.empty

  private[sbt] def get[T](id: Any): T =
    bound.getOrElse(id, throw new NoSuchElementException(s"setting $id is not set"))().asInstanceOf[T]

  /** sbt's part: applies the settings in order, then runs the task that key names. */
  def run[T](settings: Seq[Setting[?]], key: TaskKey[T]): T = {
    bound = settings.foldLeft(Map.empty[Any, () => Any]) { (map, setting) =>
      val previous = map.get(setting.id)
      lazy val value: Any = setting.asInstanceOf[Setting[Any]].init(previous.map(_()))
      map.updated(setting.id, () => value)
    }
    get[Task[T]](key.id).run()
  }
}
